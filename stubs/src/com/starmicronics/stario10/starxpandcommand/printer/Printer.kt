// Stand-in for StarIO10's printer parameters: see StarIO10.kt.
package com.starmicronics.stario10.starxpandcommand.printer

import android.graphics.Bitmap

class ImageParameter(val image: Bitmap, val width: Int)

enum class CutType { Partial }
