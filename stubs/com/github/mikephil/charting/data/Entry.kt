// Stand-in for com.github.PhilJay:MPAndroidChart (not served here): one data point.
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float)

class BarEntry(x: Float, y: Float) : Entry(x, y)
