/*
 * Lists the three wizard steps in declaration order: FIND, MANUAL, CONFIGURE.
 */
package `is`.spatula.merchant.feature.settings

internal enum class WizardStep { FIND, MANUAL, CONFIGURE }
