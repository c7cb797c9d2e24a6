// Stand-in for the Orange Trust Badge library (com.orange.essentials.otb), which no registry
// serves: the consent kinds that the app's code names.
package com.orange.essentials.otb.model.type;

public enum ConsentType {
    IMPROVEMENT_PROGRAM,
    CUSTOM_DATA
}
