/*
 * Defines the fixed set of install-set identifiers, tags each one with a compiler category, and
 * maps each one to a feature-name string. Every constant except two is built through the
 * no-argument constructor, which passes CC_MPH to the one-argument constructor, so
 * compilerCategory is always one of the three CompilerCategory values. The static block runs after
 * all constants exist and fills two shared arrays, each naming a fixed, hand-picked subset of
 * constants. getFeatureName is a plain lookup on the receiver that touches no shared state. It
 * maps several constants onto the same string and throws for NONE, the only constant without a
 * case.
 */
package com.zentaria.install;

/**
 * Declaration order sets each constant's ordinal and the order that values() returns, so inserting
 * a constant anywhere but the end shifts the ordinal of every constant after it. A new constant
 * also needs its own case in getFeatureName. That switch is not checked for completeness, so a
 * missing case compiles but throws at runtime through the default branch.
 */
public enum InstallSetType {
    /**
     * NONE gets the default category CC_MPH like the others. getFeatureName has no case for it, so
     * calling that method on NONE always throws a RuntimeException with the message "Unhandled
     * type NONE".
     */
    NONE,
    ROOT,
    MPH_ROOT,
    COMMON_SOFTWARE,
    /**
     * This is one of only two constants that pass a category explicitly. It gets CC_COMPILER and
     * is the first element of compilerInstallSets.
     */
    COMSOLCOMPILER(CompilerCategory.CC_COMPILER),
    /**
     * This constant gets CC_RUNTIME. With the constant above, it makes up the whole of
     * compilerInstallSets, and these two are the only constants whose compilerCategory is not
     * CC_MPH.
     */
    COMSOLRUNTIME(CompilerCategory.CC_RUNTIME),
    DBSERVER,
    DBSERVER_POSTGRESQL,
    DBSERVER_SOLR,
    MATLAB_ROOT,
    MATLAB_DOC,
    MATLAB_SERVER_DOC,
    MATLAB_MODELS,
    MATLAB_PREVIEWS,
    LICENSE_MANAGER,
    MPH_MODELS,
    MPH_PREVIEWS,
    COMSOLSERVER_MPH_APPS,
    MPH_DOC,
    COMMON_DOC,
    COMSOLSERVER_DOC,
    CEM_ROOT,
    CHEM_MODELS,
    CHEM_PREVIEWS,
    CHEM_DOC,
    CHEM_ROOT,
    COMSOLSERVER_CHEM_APPS,
    SME_MODELS,
    SME_PREVIEWS,
    SME_DOC,
    SME_ROOT,
    COMSOLSERVER_SME_APPS,
    SSF_MODELS,
    SSF_PREVIEWS,
    SSF_DOC,
    SSF_ROOT,
    HT_MODELS,
    HT_PREVIEWS,
    COMSOLSERVER_HT_APPS,
    HT_DOC,
    HT_ROOT,
    MEMS_MODELS,
    MEMS_PREVIEWS,
    MEMS_DOC,
    MEMS_ROOT,
    METPROC_MODELS,
    METPROC_PREVIEWS,
    METPROC_DOC,
    METPROC_ROOT,
    COMSOLSERVER_METPROC_APPS,
    MFL_MODELS,
    MFL_PREVIEWS,
    MFL_DOC,
    MFL_ROOT,
    COMSOLSERVER_MFL_APPS,
    TRANSL_PROE,
    /**
     * The nine TRANSL_CATIA5_ constants, from _CAD through _REVIT, are separate constants, but
     * getFeatureName returns "feature_cat5" for every one of them. A caller therefore cannot tell
     * them apart by feature name.
     */
    TRANSL_CATIA5_CAD,
    TRANSL_CATIA5_INV,
    TRANSL_CATIA5_SW,
    TRANSL_CATIA5_PROE,
    TRANSL_CATIA5_AC,
    TRANSL_CATIA5_SC,
    TRANSL_CATIA5_CP,
    TRANSL_CATIA5_SE,
    TRANSL_CATIA5_REVIT,
    TRANSL_INVENTOR,
    CAD_ROOT,
    CAD_DOC,
    CAD_MODELS,
    CAD_PREVIEWS,
    ECAD_ROOT,
    ECAD_DOC,
    ECAD_MODELS,
    ECAD_PREVIEWS,
    ACDC_ROOT,
    ACDC_MODELS,
    ACDC_PREVIEWS,
    ACDC_DOC,
    COMSOLSERVER_ACDC_APPS,
    RF_ROOT,
    RF_MODELS,
    RF_PREVIEWS,
    RF_DOC,
    COMSOLSERVER_RF_APPS,
    RAY_OPTICS_ROOT,
    RAY_OPTICS_DOC,
    RAY_OPTICS_MODELS,
    RAY_OPTICS_PREVIEWS,
    COMSOLSERVER_RAY_OPTICS_APPS,
    UQ_ROOT,
    UQ_MODELS,
    UQ_PREVIEWS,
    UQ_DOC,
    COMSOLSERVER_UQ_APPS,
    WAVE_OPTICS_ROOT,
    WAVE_OPTICS_DOC,
    WAVE_OPTICS_MODELS,
    WAVE_OPTICS_PREVIEWS,
    COMSOLSERVER_WAVE_OPTICS_APPS,
    ACO_ROOT,
    ACO_MODELS,
    ACO_PREVIEWS,
    ACO_DOC,
    COMSOLSERVER_ACO_APPS,
    MOLECULARFLOW_MODELS,
    MOLECULARFLOW_PREVIEWS,
    MOLECULARFLOW_DOC,
    MOLECULARFLOW_ROOT,
    COMSOLSERVER_MOLECULARFLOW_APPS,
    OPTLAB_ROOT,
    OPTLAB_MODELS,
    OPTLAB_PREVIEWS,
    COMSOLSERVER_OPTLAB_APPS,
    OPTLAB_DOC,
    MATLIB_ROOT,
    MATLIB_DOC,
    CFD_ROOT,
    CFD_DOC,
    CFD_MODELS,
    CFD_PREVIEWS,
    COMSOLSERVER_CFD_APPS,
    PLASMA_ROOT,
    PLASMA_DOC,
    PLASMA_MODELS,
    PLASMA_PREVIEWS,
    COMSOLSERVER_PLASMA_APPS,
    POLYMER_ROOT,
    POLYMER_DOC,
    POLYMER_MODELS,
    POLYMER_PREVIEWS,
    COMSOLSERVER_POLYMER_APPS,
    POROUS_ROOT,
    POROUS_DOC,
    POROUS_MODELS,
    POROUS_PREVIEWS,
    COMSOLSERVER_POROUS_APPS,
    BATTERY_ROOT,
    BATTERY_DOC,
    BATTERY_MODELS,
    BATTERY_PREVIEWS,
    COMSOLSERVER_BATTERY_APPS,
    FCE_ROOT,
    FCE_DOC,
    FCE_MODELS,
    FCE_PREVIEWS,
    COMSOLSERVER_FCE_APPS,
    GEOMECH_ROOT,
    GEOMECH_DOC,
    GEOMECH_MODELS,
    GEOMECH_PREVIEWS,
    COMSOLSERVER_GEOMECH_APPS,
    PARTICLE_ROOT,
    PARTICLE_DOC,
    PARTICLE_MODELS,
    PARTICLE_PREVIEWS,
    COMSOLSERVER_PARTICLE_APPS,
    EDECM_ROOT,
    EDECM_DOC,
    EDECM_MODELS,
    EDECM_PREVIEWS,
    /**
     * The COMPMAT_MEMS and COMPMAT_SME groups run in parallel, and constants with matching
     * suffixes yield the same feature name. For example, COMPMAT_MEMS_DOC and COMPMAT_SME_DOC both
     * give "feature_compmat_doc", and both group roots give "feature_compmat".
     */
    COMPMAT_MEMS,
    COMPMAT_MEMS_DOC,
    COMPMAT_MEMS_MODELS,
    COMPMAT_MEMS_PREVIEWS,
    COMPMAT_SME,
    COMPMAT_SME_DOC,
    COMPMAT_SME_MODELS,
    COMPMAT_SME_PREVIEWS,
    CORR_ROOT,
    CORR_DOC,
    CORR_MODELS,
    CORR_PREVIEWS,
    PIPE_ROOT,
    PIPE_DOC,
    PIPE_MODELS,
    PIPE_PREVIEWS,
    COMSOLSERVER_PIPE_APPS,
    MIXER_ROOT,
    MIXER_DOC,
    MIXER_MODELS,
    MIXER_PREVIEWS,
    COMSOLSERVER_MIXER_APPS,
    FATIGUE_ROOT,
    FATIGUE_DOC,
    FATIGUE_MODELS,
    FATIGUE_PREVIEWS,
    ELECTROCHEMISTRY_ROOT,
    ELECTROCHEMISTRY_DOC,
    ELECTROCHEMISTRY_MODELS,
    ELECTROCHEMISTRY_PREVIEWS,
    COMSOLSERVER_ELECTROCHEMISTRY_APPS,
    SEMICONDUCTOR_ROOT,
    SEMICONDUCTOR_DOC,
    SEMICONDUCTOR_MODELS,
    SEMICONDUCTOR_PREVIEWS,
    COMSOLSERVER_SEMICONDUCTOR_APPS,
    /**
     * The NSM_MEMS and NSM_SME groups collapse the same way as the COMPMAT groups. For example,
     * NSM_MEMS_MODELS and NSM_SME_MODELS both map to "feature_nsm_mdl".
     */
    NSM_MEMS,
    NSM_MEMS_DOC,
    NSM_MEMS_MODELS,
    NSM_MEMS_PREVIEWS,
    NSM_SME,
    NSM_SME_DOC,
    NSM_SME_MODELS,
    NSM_SME_PREVIEWS,
    MULTIBODYDYNAMICS_ROOT,
    MULTIBODYDYNAMICS_DOC,
    MULTIBODYDYNAMICS_MODELS,
    MULTIBODYDYNAMICS_PREVIEWS,
    COMSOLSERVER_MULTIBODYDYNAMICS_APPS,
    ROTOR_ROOT,
    ROTOR_DOC,
    ROTOR_MODELS,
    ROTOR_PREVIEWS,
    LGP_ROOT,
    LGP_DOC,
    LGP_MODELS,
    LGP_PREVIEWS,
    COMSOLSERVER_LGP_APPS,
    GRANULARFLOW_ROOT,
    GRANULARFLOW_DOC,
    GRANULARFLOW_MODELS,
    GRANULARFLOW_PREVIEWS,
    COMSOLSERVER_GRANULARFLOW_APPS,
    MODELMANAGER_ROOT,
    MODELMANAGER_DOC,
    CLUSTER_ROOT,
    DESIGN_ROOT,
    DESIGN_DOC,
    DESIGN_MODELS,
    LLINV_ROOT,
    LLINV_DOC,
    LLINV_MODELS,
    LLINV_PREVIEWS,
    /**
     * This constant returns "feature_inv", the same string as TRANSL_INVENTOR, rather than a name
     * with the "feature_llinv" prefix used by the rest of its group.
     */
    LLINV_TRANSL_INVENTOR,
    LLSW_ROOT,
    LLSW_DOC,
    LLSW_MODELS,
    LLSW_PREVIEWS,
    COMSOLSERVER_LLSW_APPS,
    LLAC_ROOT,
    LLAC_DOC,
    LLAC_MODELS,
    LLAC_PREVIEWS,
    LLPROE_ROOT,
    LLPROE_DOC,
    LLPROE_MODELS,
    LLPROE_PREVIEWS,
    /**
     * This constant returns "feature_proe", the same string as TRANSL_PROE, rather than a name
     * with the "feature_llproe" prefix used by the rest of its group.
     */
    LLPROE_TRANSL_PROE,
    LLCREOP_ROOT,
    LLCREOP_DOC,
    LLCREOP_MODELS,
    LLCREOP_PREVIEWS,
    LLSE_ROOT,
    LLSE_DOC,
    LLSE_MODELS,
    LLSE_PREVIEWS,
    LLEXCEL_ROOT,
    LLEXCEL_DOC,
    LLEXCEL_MODELS,
    LLEXCEL_PREVIEWS,
    COMSOLSERVER_LLEXCEL_APPS,
    LLREVIT_ROOT,
    LLREVIT_DOC,
    LLREVIT_MODELS,
    LLREVIT_PREVIEWS,
    LLSIMULINK_ROOT,
    LLSIMULINK_DOC,
    LLSIMULINK_MODELS,
    LLSIMULINK_PREVIEWS,
    COMSOLSERVER_LLSIMULINK_APPS;

    /**
     * This array holds exactly the two constants built with a non-default category, in the order
     * compiler then runtime. The static block assigns it by hand instead of filtering values() by
     * compilerCategory. A new constant given CC_COMPILER or CC_RUNTIME therefore does not appear
     * here unless it is added to that block.
     */
    public static final InstallSetType[] compilerInstallSets;
    /**
     * The constructor writes this field once, and it is never null. It is CC_MPH for every
     * constant except the two in compilerInstallSets, which get CC_COMPILER and CC_RUNTIME
     * respectively.
     */
    public final CompilerCategory compilerCategory;
    /**
     * This array lists only four constants: LGP_ROOT, CHEM_ROOT, BATTERY_ROOT and FCE_ROOT. Plain
     * ROOT, MPH_ROOT and every other _ROOT constant are left out. Membership must be tested
     * against this array, because a name ending in _ROOT does not imply it.
     */
    public static final InstallSetType[] rootInstallSets;

    static {
        // Java builds all enum constants before it runs a static block declared later in the
        // class, so both arrays are still null while the constructors run. A constructor that read
        // either array would get a NullPointerException.
        compilerInstallSets = new InstallSetType[]{COMSOLCOMPILER, COMSOLRUNTIME};
        // The element order here is LGP, CHEM, BATTERY, FCE, which differs from declaration order.
        // Code that iterates this array sees that order, not the order of ordinal().
        rootInstallSets = new InstallSetType[]{LGP_ROOT, CHEM_ROOT, BATTERY_ROOT, FCE_ROOT};
    }

    /**
     * Every constant declared without arguments, which is all but two, comes through here and
     * receives CC_MPH. That makes CC_MPH the category a new constant gets unless it passes one
     * explicitly.
     */
    InstallSetType() {
        this(CompilerCategory.CC_MPH);
    }

    /**
     * This constructor is the only place compilerCategory is assigned. Both constructors are
     * called only from the constant declarations above, so the set of possible values is fixed
     * when the class is compiled.
     */
    InstallSetType(CompilerCategory compilerCategory) {
        this.compilerCategory = compilerCategory;
    }

    /**
     * Each return value is a literal starting with "feature_". Within a group, the root usually
     * returns the base name, and doc, models and previews append "_doc", "_mdl" and "_preview".
     * For example, RF_ROOT gives "feature_rf" and RF_PREVIEWS gives "feature_rf_preview". Each
     * COMSOLSERVER_..._APPS constant returns the same string as its group's _MODELS constant. The
     * base often differs from the constant name, so the strings cannot be derived from name().
     * Because several constants share a string, a feature name does not lead back to a single
     * constant.
     */
    public String getFeatureName() {
        switch (this) {
            // ROOT and COMMON_SOFTWARE share "feature_fl" through a stacked case label. This is
            // the only stacked label in the switch; every other constant has its own case, even
            // where the returned strings match.
            case ROOT:
            case COMMON_SOFTWARE:
                return "feature_fl";
            // MPH_ROOT returns "feature_mph", while the other MPH_ constants use the "feature_fl"
            // base. For example, MPH_MODELS gives "feature_fl_mdl" and MPH_DOC gives
            // "feature_fl_doc".
            case MPH_ROOT:
                return "feature_mph";
            case COMSOLCOMPILER:
                return "feature_compiler";
            case COMSOLRUNTIME:
                return "feature_runtime";
            case DBSERVER:
                return "feature_dbserver";
            case DBSERVER_POSTGRESQL:
                return "feature_pgsql";
            case DBSERVER_SOLR:
                return "feature_solr";
            case MATLAB_ROOT:
                return "feature_ml";
            case MATLAB_DOC:
                return "feature_ml_doc";
            // MATLAB_SERVER_DOC has its own case but returns the same string as MATLAB_DOC, so the
            // two cannot be told apart by feature name.
            case MATLAB_SERVER_DOC:
                return "feature_ml_doc";
            case MATLAB_MODELS:
                return "feature_ml_mdl";
            case MATLAB_PREVIEWS:
                return "feature_ml_preview";
            // LICENSE_MANAGER is the only constant whose name ends in "_lic". It reuses the
            // "feature_fl" base shared by ROOT and the MPH_ content constants.
            case LICENSE_MANAGER:
                return "feature_fl_lic";
            case MPH_MODELS:
                return "feature_fl_mdl";
            case MPH_PREVIEWS:
                return "feature_fl_preview";
            // As with every COMSOLSERVER_..._APPS constant, this one returns its group's models
            // name, here "feature_fl_mdl", the same string as MPH_MODELS.
            case COMSOLSERVER_MPH_APPS:
                return "feature_fl_mdl";
            case MPH_DOC:
                return "feature_fl_doc";
            // COMMON_DOC returns the same string as MPH_DOC. COMSOLSERVER_DOC, just below, has a
            // distinct name, "feature_server_doc", that belongs to no group.
            case COMMON_DOC:
                return "feature_fl_doc";
            case COMSOLSERVER_DOC:
                return "feature_server_doc";
            // CEM_ROOT has only this one name. The enum declares no doc, models or previews
            // constants for it.
            case CEM_ROOT:
                return "feature_cem";
            case CHEM_MODELS:
                return "feature_chem_mdl";
            case CHEM_PREVIEWS:
                return "feature_chem_preview";
            case CHEM_DOC:
                return "feature_chem_doc";
            case CHEM_ROOT:
                return "feature_chem";
            case COMSOLSERVER_CHEM_APPS:
                return "feature_chem_mdl";
            case SME_MODELS:
                return "feature_sme_mdl";
            case SME_PREVIEWS:
                return "feature_sme_preview";
            case SME_DOC:
                return "feature_sme_doc";
            case SME_ROOT:
                return "feature_sme";
            case COMSOLSERVER_SME_APPS:
                return "feature_sme_mdl";
            case SSF_MODELS:
                return "feature_ssf_mdl";
            case SSF_PREVIEWS:
                return "feature_ssf_preview";
            case SSF_DOC:
                return "feature_ssf_doc";
            case SSF_ROOT:
                return "feature_ssf";
            case HT_MODELS:
                return "feature_ht_mdl";
            case HT_PREVIEWS:
                return "feature_ht_preview";
            case COMSOLSERVER_HT_APPS:
                return "feature_ht_mdl";
            case HT_DOC:
                return "feature_ht_doc";
            case HT_ROOT:
                return "feature_ht";
            case MEMS_MODELS:
                return "feature_mems_mdl";
            case MEMS_PREVIEWS:
                return "feature_mems_preview";
            case MEMS_DOC:
                return "feature_mems_doc";
            case MEMS_ROOT:
                return "feature_mems";
            case METPROC_MODELS:
                return "feature_metproc_mdl";
            case METPROC_PREVIEWS:
                return "feature_metproc_preview";
            case METPROC_DOC:
                return "feature_metproc_doc";
            case METPROC_ROOT:
                return "feature_metproc";
            case COMSOLSERVER_METPROC_APPS:
                return "feature_metproc_mdl";
            case MFL_MODELS:
                return "feature_mfl_mdl";
            case MFL_PREVIEWS:
                return "feature_mfl_preview";
            case MFL_DOC:
                return "feature_mfl_doc";
            case MFL_ROOT:
                return "feature_mfl";
            case COMSOLSERVER_MFL_APPS:
                return "feature_mfl_mdl";
            case TRANSL_PROE:
                return "feature_proe";
            // Each of the nine TRANSL_CATIA5_ cases below returns the identical literal
            // "feature_cat5".
            case TRANSL_CATIA5_CAD:
                return "feature_cat5";
            case TRANSL_CATIA5_INV:
                return "feature_cat5";
            case TRANSL_CATIA5_SW:
                return "feature_cat5";
            case TRANSL_CATIA5_PROE:
                return "feature_cat5";
            case TRANSL_CATIA5_AC:
                return "feature_cat5";
            case TRANSL_CATIA5_SC:
                return "feature_cat5";
            case TRANSL_CATIA5_CP:
                return "feature_cat5";
            case TRANSL_CATIA5_SE:
                return "feature_cat5";
            case TRANSL_CATIA5_REVIT:
                return "feature_cat5";
            // TRANSL_INVENTOR shares "feature_inv" with LLINV_TRANSL_INVENTOR further down.
            case TRANSL_INVENTOR:
                return "feature_inv";
            case CAD_ROOT:
                return "feature_cad";
            case CAD_DOC:
                return "feature_cad_doc";
            case CAD_MODELS:
                return "feature_cad_mdl";
            case CAD_PREVIEWS:
                return "feature_cad_preview";
            case ECAD_ROOT:
                return "feature_ecad";
            case ECAD_DOC:
                return "feature_ecad_doc";
            case ECAD_MODELS:
                return "feature_ecad_mdl";
            case ECAD_PREVIEWS:
                return "feature_ecad_preview";
            case ACDC_ROOT:
                return "feature_acdc";
            case ACDC_MODELS:
                return "feature_acdc_mdl";
            case ACDC_PREVIEWS:
                return "feature_acdc_preview";
            case ACDC_DOC:
                return "feature_acdc_doc";
            case COMSOLSERVER_ACDC_APPS:
                return "feature_acdc_mdl";
            case RF_ROOT:
                return "feature_rf";
            case RF_MODELS:
                return "feature_rf_mdl";
            case RF_PREVIEWS:
                return "feature_rf_preview";
            case RF_DOC:
                return "feature_rf_doc";
            case COMSOLSERVER_RF_APPS:
                return "feature_rf_mdl";
            case RAY_OPTICS_ROOT:
                return "feature_roptics";
            case RAY_OPTICS_DOC:
                return "feature_roptics_doc";
            case RAY_OPTICS_MODELS:
                return "feature_roptics_mdl";
            case RAY_OPTICS_PREVIEWS:
                return "feature_roptics_preview";
            case COMSOLSERVER_RAY_OPTICS_APPS:
                return "feature_roptics_mdl";
            case UQ_ROOT:
                return "feature_uq";
            case UQ_MODELS:
                return "feature_uq_mdl";
            case UQ_PREVIEWS:
                return "feature_uq_preview";
            case UQ_DOC:
                return "feature_uq_doc";
            case COMSOLSERVER_UQ_APPS:
                return "feature_uq_mdl";
            case WAVE_OPTICS_ROOT:
                return "feature_woptics";
            case WAVE_OPTICS_DOC:
                return "feature_woptics_doc";
            case WAVE_OPTICS_MODELS:
                return "feature_woptics_mdl";
            case WAVE_OPTICS_PREVIEWS:
                return "feature_woptics_preview";
            case COMSOLSERVER_WAVE_OPTICS_APPS:
                return "feature_woptics_mdl";
            case ACO_ROOT:
                return "feature_aco";
            case ACO_MODELS:
                return "feature_aco_mdl";
            case ACO_PREVIEWS:
                return "feature_aco_preview";
            case ACO_DOC:
                return "feature_aco_doc";
            case COMSOLSERVER_ACO_APPS:
                return "feature_aco_mdl";
            // Here the base is "molec", shorter than the constant prefix MOLECULARFLOW. Each
            // literal must therefore be matched by hand when a constant is added or renamed.
            case MOLECULARFLOW_MODELS:
                return "feature_molec_mdl";
            case MOLECULARFLOW_PREVIEWS:
                return "feature_molec_preview";
            case MOLECULARFLOW_DOC:
                return "feature_molec_doc";
            case MOLECULARFLOW_ROOT:
                return "feature_molec";
            case COMSOLSERVER_MOLECULARFLOW_APPS:
                return "feature_molec_mdl";
            case OPTLAB_ROOT:
                return "feature_optlab";
            case OPTLAB_MODELS:
                return "feature_optlab_mdl";
            case OPTLAB_PREVIEWS:
                return "feature_optlab_preview";
            case COMSOLSERVER_OPTLAB_APPS:
                return "feature_optlab_mdl";
            case OPTLAB_DOC:
                return "feature_optlab_doc";
            // MATLIB has only root and doc constants, so it has just these two names and no "_mdl"
            // or "_preview" form.
            case MATLIB_ROOT:
                return "feature_matlib";
            case MATLIB_DOC:
                return "feature_matlib_doc";
            case CFD_ROOT:
                return "feature_cfd";
            case CFD_DOC:
                return "feature_cfd_doc";
            case CFD_MODELS:
                return "feature_cfd_mdl";
            case CFD_PREVIEWS:
                return "feature_cfd_preview";
            case COMSOLSERVER_CFD_APPS:
                return "feature_cfd_mdl";
            case PLASMA_ROOT:
                return "feature_plasma";
            case PLASMA_DOC:
                return "feature_plasma_doc";
            case PLASMA_MODELS:
                return "feature_plasma_mdl";
            case PLASMA_PREVIEWS:
                return "feature_plasma_preview";
            case COMSOLSERVER_PLASMA_APPS:
                return "feature_plasma_mdl";
            case POLYMER_ROOT:
                return "feature_polymer";
            case POLYMER_DOC:
                return "feature_polymer_doc";
            case POLYMER_MODELS:
                return "feature_polymer_mdl";
            case POLYMER_PREVIEWS:
                return "feature_polymer_preview";
            case COMSOLSERVER_POLYMER_APPS:
                return "feature_polymer_mdl";
            case POROUS_ROOT:
                return "feature_porous";
            case POROUS_DOC:
                return "feature_porous_doc";
            case POROUS_MODELS:
                return "feature_porous_mdl";
            case POROUS_PREVIEWS:
                return "feature_porous_preview";
            case COMSOLSERVER_POROUS_APPS:
                return "feature_porous_mdl";
            case BATTERY_ROOT:
                return "feature_battery";
            case BATTERY_DOC:
                return "feature_battery_doc";
            case BATTERY_MODELS:
                return "feature_battery_mdl";
            case BATTERY_PREVIEWS:
                return "feature_battery_preview";
            case COMSOLSERVER_BATTERY_APPS:
                return "feature_battery_mdl";
            case FCE_ROOT:
                return "feature_fce";
            case FCE_DOC:
                return "feature_fce_doc";
            case FCE_MODELS:
                return "feature_fce_mdl";
            case FCE_PREVIEWS:
                return "feature_fce_preview";
            case COMSOLSERVER_FCE_APPS:
                return "feature_fce_mdl";
            case GEOMECH_ROOT:
                return "feature_geomech";
            case GEOMECH_DOC:
                return "feature_geomech_doc";
            case GEOMECH_MODELS:
                return "feature_geomech_mdl";
            case GEOMECH_PREVIEWS:
                return "feature_geomech_preview";
            case COMSOLSERVER_GEOMECH_APPS:
                return "feature_geomech_mdl";
            case PARTICLE_ROOT:
                return "feature_particle";
            case PARTICLE_DOC:
                return "feature_particle_doc";
            case PARTICLE_MODELS:
                return "feature_particle_mdl";
            case PARTICLE_PREVIEWS:
                return "feature_particle_preview";
            case COMSOLSERVER_PARTICLE_APPS:
                return "feature_particle_mdl";
            case EDECM_ROOT:
                return "feature_edecm";
            case EDECM_DOC:
                return "feature_edecm_doc";
            case EDECM_MODELS:
                return "feature_edecm_mdl";
            case EDECM_PREVIEWS:
                return "feature_edecm_preview";
            // The COMPMAT_MEMS cases and the COMPMAT_SME cases return identical strings pairwise,
            // so the two groups resolve to the same four feature names.
            case COMPMAT_MEMS:
                return "feature_compmat";
            case COMPMAT_MEMS_DOC:
                return "feature_compmat_doc";
            case COMPMAT_MEMS_MODELS:
                return "feature_compmat_mdl";
            case COMPMAT_MEMS_PREVIEWS:
                return "feature_compmat_preview";
            case COMPMAT_SME:
                return "feature_compmat";
            case COMPMAT_SME_DOC:
                return "feature_compmat_doc";
            case COMPMAT_SME_MODELS:
                return "feature_compmat_mdl";
            case COMPMAT_SME_PREVIEWS:
                return "feature_compmat_preview";
            case CORR_ROOT:
                return "feature_corr";
            case CORR_DOC:
                return "feature_corr_doc";
            case CORR_MODELS:
                return "feature_corr_mdl";
            case CORR_PREVIEWS:
                return "feature_corr_preview";
            case PIPE_ROOT:
                return "feature_pipe";
            case PIPE_DOC:
                return "feature_pipe_doc";
            case PIPE_MODELS:
                return "feature_pipe_mdl";
            case PIPE_PREVIEWS:
                return "feature_pipe_preview";
            case COMSOLSERVER_PIPE_APPS:
                return "feature_pipe_mdl";
            case MIXER_ROOT:
                return "feature_mixer";
            case MIXER_DOC:
                return "feature_mixer_doc";
            case MIXER_MODELS:
                return "feature_mixer_mdl";
            case MIXER_PREVIEWS:
                return "feature_mixer_preview";
            case COMSOLSERVER_MIXER_APPS:
                return "feature_mixer_mdl";
            // The FATIGUE group has no COMSOLSERVER_..._APPS constant, so it ends after its
            // previews case. The same holds for EDECM, CORR and ROTOR.
            case FATIGUE_ROOT:
                return "feature_fatigue";
            case FATIGUE_DOC:
                return "feature_fatigue_doc";
            case FATIGUE_MODELS:
                return "feature_fatigue_mdl";
            case FATIGUE_PREVIEWS:
                return "feature_fatigue_preview";
            // ELECTROCHEMISTRY maps to the base "echem", another shortened base that differs from
            // its constant prefix.
            case ELECTROCHEMISTRY_ROOT:
                return "feature_echem";
            case ELECTROCHEMISTRY_DOC:
                return "feature_echem_doc";
            case ELECTROCHEMISTRY_MODELS:
                return "feature_echem_mdl";
            case ELECTROCHEMISTRY_PREVIEWS:
                return "feature_echem_preview";
            case COMSOLSERVER_ELECTROCHEMISTRY_APPS:
                return "feature_echem_mdl";
            case SEMICONDUCTOR_ROOT:
                return "feature_semicond";
            case SEMICONDUCTOR_DOC:
                return "feature_semicond_doc";
            case SEMICONDUCTOR_MODELS:
                return "feature_semicond_mdl";
            case SEMICONDUCTOR_PREVIEWS:
                return "feature_semicond_preview";
            case COMSOLSERVER_SEMICONDUCTOR_APPS:
                return "feature_semicond_mdl";
            // The NSM_MEMS and NSM_SME cases collapse pairwise onto the same four "feature_nsm"
            // strings, as the COMPMAT groups do above.
            case NSM_MEMS:
                return "feature_nsm";
            case NSM_MEMS_DOC:
                return "feature_nsm_doc";
            case NSM_MEMS_MODELS:
                return "feature_nsm_mdl";
            case NSM_MEMS_PREVIEWS:
                return "feature_nsm_preview";
            case NSM_SME:
                return "feature_nsm";
            case NSM_SME_DOC:
                return "feature_nsm_doc";
            case NSM_SME_MODELS:
                return "feature_nsm_mdl";
            case NSM_SME_PREVIEWS:
                return "feature_nsm_preview";
            case MULTIBODYDYNAMICS_ROOT:
                return "feature_mbd";
            case MULTIBODYDYNAMICS_DOC:
                return "feature_mbd_doc";
            case MULTIBODYDYNAMICS_MODELS:
                return "feature_mbd_mdl";
            case MULTIBODYDYNAMICS_PREVIEWS:
                return "feature_mbd_preview";
            case COMSOLSERVER_MULTIBODYDYNAMICS_APPS:
                return "feature_mbd_mdl";
            case ROTOR_ROOT:
                return "feature_rotor";
            case ROTOR_DOC:
                return "feature_rotor_doc";
            case ROTOR_MODELS:
                return "feature_rotor_mdl";
            case ROTOR_PREVIEWS:
                return "feature_rotor_preview";
            case LGP_ROOT:
                return "feature_lgp";
            case LGP_DOC:
                return "feature_lgp_doc";
            case LGP_MODELS:
                return "feature_lgp_mdl";
            case LGP_PREVIEWS:
                return "feature_lgp_preview";
            case COMSOLSERVER_LGP_APPS:
                return "feature_lgp_mdl";
            case GRANULARFLOW_ROOT:
                return "feature_granular";
            case GRANULARFLOW_DOC:
                return "feature_granular_doc";
            case GRANULARFLOW_MODELS:
                return "feature_granular_mdl";
            case GRANULARFLOW_PREVIEWS:
                return "feature_granular_preview";
            case COMSOLSERVER_GRANULARFLOW_APPS:
                return "feature_granular_mdl";
            // MODELMANAGER has only root and doc names. CLUSTER_ROOT, just below, is a group of
            // one with the single name "feature_cluster".
            case MODELMANAGER_ROOT:
                return "feature_modelmanager";
            case MODELMANAGER_DOC:
                return "feature_modelmanager_doc";
            case CLUSTER_ROOT:
                return "feature_cluster";
            // DESIGN has root, doc and models constants but no previews constant, so it yields
            // three names.
            case DESIGN_ROOT:
                return "feature_design";
            case DESIGN_DOC:
                return "feature_design_doc";
            case DESIGN_MODELS:
                return "feature_design_mdl";
            case LLINV_ROOT:
                return "feature_llinv";
            case LLINV_DOC:
                return "feature_llinv_doc";
            case LLINV_MODELS:
                return "feature_llinv_mdl";
            case LLINV_PREVIEWS:
                return "feature_llinv_preview";
            // This case returns "feature_inv", the same string TRANSL_INVENTOR returns, not a
            // "feature_llinv" name.
            case LLINV_TRANSL_INVENTOR:
                return "feature_inv";
            case LLSW_ROOT:
                return "feature_llsw";
            case LLSW_DOC:
                return "feature_llsw_doc";
            case LLSW_MODELS:
                return "feature_llsw_mdl";
            case LLSW_PREVIEWS:
                return "feature_llsw_preview";
            case COMSOLSERVER_LLSW_APPS:
                return "feature_llsw_mdl";
            case LLAC_ROOT:
                return "feature_llac";
            case LLAC_DOC:
                return "feature_llac_doc";
            case LLAC_MODELS:
                return "feature_llac_mdl";
            case LLAC_PREVIEWS:
                return "feature_llac_preview";
            case LLPROE_ROOT:
                return "feature_llproe";
            case LLPROE_DOC:
                return "feature_llproe_doc";
            case LLPROE_MODELS:
                return "feature_llproe_mdl";
            case LLPROE_PREVIEWS:
                return "feature_llproe_preview";
            // This case returns "feature_proe", the same string TRANSL_PROE returns, not a
            // "feature_llproe" name.
            case LLPROE_TRANSL_PROE:
                return "feature_proe";
            case LLCREOP_ROOT:
                return "feature_llcreop";
            case LLCREOP_DOC:
                return "feature_llcreop_doc";
            case LLCREOP_MODELS:
                return "feature_llcreop_mdl";
            case LLCREOP_PREVIEWS:
                return "feature_llcreop_preview";
            case LLSE_ROOT:
                return "feature_llse";
            case LLSE_DOC:
                return "feature_llse_doc";
            case LLSE_MODELS:
                return "feature_llse_mdl";
            case LLSE_PREVIEWS:
                return "feature_llse_preview";
            case LLEXCEL_ROOT:
                return "feature_llexcel";
            case LLEXCEL_DOC:
                return "feature_llexcel_doc";
            case LLEXCEL_MODELS:
                return "feature_llexcel_mdl";
            case LLEXCEL_PREVIEWS:
                return "feature_llexcel_preview";
            case COMSOLSERVER_LLEXCEL_APPS:
                return "feature_llexcel_mdl";
            case LLREVIT_ROOT:
                return "feature_llrevit";
            case LLREVIT_DOC:
                return "feature_llrevit_doc";
            case LLREVIT_MODELS:
                return "feature_llrevit_mdl";
            case LLREVIT_PREVIEWS:
                return "feature_llrevit_preview";
            case LLSIMULINK_ROOT:
                return "feature_llsimulink";
            case LLSIMULINK_DOC:
                return "feature_llsimulink_doc";
            case LLSIMULINK_MODELS:
                return "feature_llsimulink_mdl";
            case LLSIMULINK_PREVIEWS:
                return "feature_llsimulink_preview";
            case COMSOLSERVER_LLSIMULINK_APPS:
                return "feature_llsimulink_mdl";
            // Of the declared constants, only NONE reaches this branch. The message appends this,
            // which for an enum that does not override toString is the constant's name, giving
            // "Unhandled type NONE".
            default:
                throw new RuntimeException(new StringBuilder("Unhandled type ").append(this).toString());
        }
    }

    /**
     * This nested enum holds the three categories stored in compilerCategory. CC_MPH is the
     * default that the no-argument constructor supplies.
     */
    public enum CompilerCategory {
        CC_MPH,
        /**
         * Only COMSOLCOMPILER carries CC_COMPILER, and only COMSOLRUNTIME, on the next value,
         * carries CC_RUNTIME.
         */
        CC_COMPILER,
        CC_RUNTIME
    }
}
