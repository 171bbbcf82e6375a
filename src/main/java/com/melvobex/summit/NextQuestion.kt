/*
 * Holds the quiz's current question as one shared object: two random operands in 0..99 (nextInt's
 * upper bound is exclusive) and their sum, redrawn by refresh() and checked by isRight().
 */
package com.melvobex.summit

import kotlin.random.Random

object NextQuestion {

    private var n1 : Int = generateNumber();
    private var n2 : Int = generateNumber();
    private var ans : Int = n1 + n2;

    private fun generateNumber() : Int {
        return Random.nextInt(0,100);
    }

    fun getNum1() : Int {
        return n1
    }

    fun getNum2() : Int {
        return n2
    }

    private fun getAnswer() : Int {
        return ans
    }

    fun isRight(answer : Int) : Boolean {
        return answer == getAnswer()
    }

    fun refresh(){
        n1 = generateNumber();
        n2 = generateNumber();
        ans = n1 + n2;
    }

}
