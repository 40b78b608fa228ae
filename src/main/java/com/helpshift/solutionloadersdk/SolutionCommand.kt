package com.helpshift.solutionloadersdk

/**
 * A command for the UI: OpenSolution, CloseCommand or FeatureDisabledStatus.
 */
abstract class SolutionCommand
