package com.melvobex.summit

/* the levels of a game; Level's arithmetic rests on the ordinals (L1..L5 are levels 1..5, LW is game complete) */
enum class ELevel {
    L0, L1, L2, L3, L4, L5, LW, L_ERROR
}
