package com.helpshift.solutionloadersdk

/**
 * The kill switch is on: the UI shows the kill-switch notice instead of a solution.
 */
object FeatureDisabledStatus : SolutionCommand()
