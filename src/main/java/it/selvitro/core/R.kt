/*
 * Exposes a fixed integer drawable resource id, reached as R.drawable.coastline_art.
 */
package it.selvitro.core

public object R {

    public object drawable {

        public const val coastline_art: Int = 2130837505
    }
}
