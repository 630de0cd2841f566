// Stand-in for the Android multipicker library (not served here).
package com.kbeanie.multipicker.api.entity

class ChosenImage(val originalPath: String?)
