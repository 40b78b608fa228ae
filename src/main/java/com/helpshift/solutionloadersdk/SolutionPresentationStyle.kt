/*
 * Presentation modes for a solution, each with a fixed integer code: 0 for page sheet, 1 for full
 * screen.
 */
package com.helpshift.solutionloadersdk

enum class SolutionPresentationStyle(val value: Int) {
    PAGE_SHEET(0),
    FULL_SCREEN(1)
}
