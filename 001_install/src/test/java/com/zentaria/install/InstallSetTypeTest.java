/*
 * Checks that every InstallSetType but NONE has a feature name, and that InstallSetTypeGroup maps
 * root types to their model and documentation types.
 */
package com.zentaria.install;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zentaria.install.installsetdata.InstallSetTypeGroup;
import org.junit.jupiter.api.Test;

class InstallSetTypeTest {

    @Test
    void everyTypeButNoneHasAFeatureName() {
        for (InstallSetType type : InstallSetType.values()) {
            if (type == InstallSetType.NONE) {
                // NONE has no feature name, and asking for one throws.
                assertThrows(RuntimeException.class, type::getFeatureName);
            } else {
                assertFalse(type.getFeatureName().isEmpty(), type.name());
            }
        }
        assertEquals("feature_fl", InstallSetType.COMMON_SOFTWARE.getFeatureName());
    }

    @Test
    void rootGroupDerivesItsRelatedTypesByName() {
        InstallSetTypeGroup group = new InstallSetTypeGroup(InstallSetType.CHEM_ROOT, InstallSetType.HT_ROOT);
        // Related types come in the order the roots were given: CHEM before HT.
        assertArrayEquals(new InstallSetType[]{InstallSetType.CHEM_MODELS, InstallSetType.HT_MODELS}, group.getModelTypes());
        assertArrayEquals(new InstallSetType[]{InstallSetType.CHEM_DOC, InstallSetType.HT_DOC}, group.getDocTypes());
        // The group for CEM_ROOT is built without error; the exception comes only when its model
        // types are asked for.
        assertThrows(IllegalArgumentException.class, () -> new InstallSetTypeGroup(InstallSetType.CEM_ROOT).getModelTypes());
    }
}
