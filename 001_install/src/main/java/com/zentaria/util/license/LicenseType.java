package com.zentaria.util.license;

import java.util.Locale;

/**
 * The license types (products and add-on modules) a license can enable. The name of a constant is
 * its key: the registry flag of a type is "license." + name, install-set license requirements and
 * the license names of the runtime installer are these names, and a product key names its type.
 */
public enum LicenseType {

    ACDC("AC/DC Module", false),
    ACOUSTICS("Acoustics Module", false),
    BATTERYDESIGN("Battery Design Module", false),
    CADIMPORT("CAD Import Module", false),
    CATIA5("CATIA V5 Import", false),
    CFD("CFD Module", false),
    CHEM("Chemistry Module", false),
    CLUSTERNODE("Cluster Computing", false),
    COMPOSITEMATERIALS("Composite Materials Module", false),
    COMSOLCOMPILER("ZENTARIA Compiler", false),
    COMSOLSERVER("ZENTARIA Server", false),
    COMSOLUSER("ZENTARIA User License", false),
    CORROSION("Corrosion Module", false),
    DESIGN("Design Module", false),
    ECADIMPORT("ECAD Import Module", false),
    ELECTROCHEMISTRY("Electrochemistry Module", false),
    ELECTRODEPOSITION("Electrodeposition Module", false),
    FATIGUE("Fatigue Module", false),
    FUELCELLANDELECTROLYZER("Fuel Cell and Electrolyzer Module", false),
    GEOMECHANICS("Geomechanics Module", false),
    HEATTRANSFER("Heat Transfer Module", false),
    LIQUIDANDGASPROPERTIES("Liquid and Gas Properties Module", false),
    LLAUTOCAD("Link for AutoCAD", false),
    LLCREOPARAMETRIC("Link for Creo Parametric", false),
    LLEXCEL("Link for Excel", false),
    LLINVENTOR("Link for Inventor", false),
    LLMATLAB("Link for MATLAB", false),
    LLPROENGINEER("Link for Pro/ENGINEER", false),
    LLREVIT("Link for Revit", false),
    LLSIMULINK("Link for Simulink", false),
    LLSOLIDEDGE("Link for Solid Edge", false),
    LLSOLIDWORKS("Link for SolidWorks", false),
    MATLIB("Material Library", false),
    MEMS("MEMS Module", false),
    METALPROCESSING("Metal Processing Module", false),
    MICROFLUIDICS("Microfluidics Module", false),
    MIXER("Mixer Module", false),
    MODELMANAGER("Model Manager", false),
    MODELMANAGERSERVER("Model Manager Server", false),
    MOLECULARFLOW("Molecular Flow Module", false),
    MULTIBODYDYNAMICS("Multibody Dynamics Module", false),
    NONLINEARSTRUCTMATERIALS("Nonlinear Structural Materials Module", false),
    OPTIMIZATION("Optimization Module", false),
    PARTICLETRACING("Particle Tracing Module", false),
    PIPEFLOW("Pipe Flow Module", false),
    PLASMA("Plasma Module", false),
    POLYMERFLOW("Polymer Flow Module", false),
    POROUSMEDIAFLOW("Porous Media Flow Module", false),
    RAYOPTICS("Ray Optics Module", false),
    RF("RF Module", false),
    ROTORDYNAMICS("Rotordynamics Module", false),
    SEMICONDUCTOR("Semiconductor Module", false),
    STRUCTURALMECHANICS("Structural Mechanics Module", false),
    SUBSURFACEFLOW("Subsurface Flow Module", false),
    UQ("Uncertainty Quantification Module", false),
    WAVEOPTICS("Wave Optics Module", false),
    ZENTARIA("ZENTARIA Multiphysics", false);

    // English product name shown in license lists; an empty text keeps a type out of them.
    private final String englishDescription;
    // A beta type is never shown to the user and no release-only install set requires it.
    private final boolean beta;

    LicenseType(String englishDescription, boolean beta) {
        this.englishDescription = englishDescription;
        this.beta = beta;
    }

    /**
     * True for a type that is only in beta in this release.
     */
    public boolean isBeta() {
        return beta;
    }

    /**
     * The English name of the product, never null. An empty name means the type is not listed.
     */
    public String getEnglishDescription() {
        return englishDescription;
    }

    /**
     * The type a product key names, or null when the key names no type. A product key is the name
     * of the type; case does not matter. Example: "heattransfer" gives HEATTRANSFER.
     */
    public static LicenseType getLicenseType(String productKey) {
        if (productKey == null) {
            return null;
        }
        final String key = productKey.trim().toUpperCase(Locale.ENGLISH);
        for (LicenseType type : values()) {
            if (type.name().equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The name of the constant: registry keys "license.<type>" are built with toString and with
     * name, so the two must agree.
     */
    @Override
    public String toString() {
        return name();
    }
}
