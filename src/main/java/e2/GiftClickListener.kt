/*
 * Implementers receive the gift a click picked and decide what follows.
 */
package e2

import g2.Gift

interface GiftClickListener {
    fun onGiftClick(gift: Gift)
}
