/*
 * Integer model codes; GENERIC (-1) marks a model matching none.
 */
package com.briralio.mobileptt.models

object DeviceType {
    val GENERIC = -1
    val ITALK_100 = 0
    val ITALK_100_NFC = 1
    val ITALK_200 = 2
    val ITALK_200_NFC = 3
    val ITALK_220 = 4
    val ITALK_400 = 6
    val ITALK_220_NFC = 5
    val ITALK_450 = 7
    val ITALK_150 = 10
}
