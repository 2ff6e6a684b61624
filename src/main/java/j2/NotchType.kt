/*
 * Kinds of display cutout, with NoNotchScreen for a screen without one.
 */
package j2

enum class NotchType {
    NotchScreen_Waterfall, NotchScreen_Folding, NotchScreen_UnderDisplay_Camera, NotchScreen,
    NotchScreen_Double_Hole, NotchScreen_Water_Drop, NotchScreen_Pill, NoNotchScreen
}
