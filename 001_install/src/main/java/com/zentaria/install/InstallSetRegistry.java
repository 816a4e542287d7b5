/*
 * Builds, once, a fixed table that links each installation set root type to its documentation
 * types, model types and single preview type, and answers lookups against it. The private
 * constructor makes every registration through register. For each root, register fills the
 * per-root maps and, for each valid part, marks that part in the matching shared set and appends
 * the root to the part's owner list; registerSingle only wraps single values into arrays first.
 * Callers reach the table through getInstance, and after construction no method of the class
 * changes it. Lookups for unregistered types return an empty array, or null for the preview type.
 */
package com.zentaria.install;

import com.zentaria.util.methods.CollectionUtil;

import java.util.HashMap;
import java.util.HashSet;

public class InstallSetRegistry {

    /**
     * The documentation types registered for each installation set type.
     */
    private final HashMap<InstallSetType, InstallSetType[]> docTypes = new HashMap<>();

    /**
     * The models types registered for each installation set type.
     */
    private final HashMap<InstallSetType, InstallSetType[]> modelTypes = new HashMap<>();

    /**
     * Preview type per registered root. The value is null for roots registered without one, such
     * as LICENSE_MANAGER or those set up through registerSingle, so getPreviewType cannot tell
     * such a root from an unregistered type.
     */
    private final HashMap<InstallSetType, InstallSetType> previewType = new HashMap<>();

    /**
     * Maps each root, doc, model and preview type to the roots that registered it, in constructor
     * call order; a root also lists itself, added before any of its parts.
     */
    private final HashMap<InstallSetType, InstallSetType[]> owners = new HashMap<>();

    /**
     * Holds every valid doc type named by any root, whether one root or several list it, so
     * MATLIB_DOC, listed only by MATLIB_ROOT, is still a member.
     */
    private final HashSet<InstallSetType> sharedDocs = new HashSet<InstallSetType>();

    /**
     * Same rule as sharedDocs but for model types; CAD_MODELS is here although only CAD_ROOT lists
     * it.
     */
    private final HashSet<InstallSetType> sharedModels = new HashSet<InstallSetType>();

    /**
     * Holds only the non-null, non-NONE value passed as the fourth argument of register;
     * registerSingle always passes null, so its roots add nothing here.
     */
    private final HashSet<InstallSetType> sharedPreviews = new HashSet<InstallSetType>();

    /**
     * Created by the first getInstance call and kept for the life of the class; nothing resets it.
     */
    private static InstallSetRegistry instance = null;


    /**
     * Access the single instance of this class. 
     */
    public static InstallSetRegistry getInstance() {
        // The whole table is built on first access, so the full constructor cost falls on the
        // first caller.
        if(instance == null) {
            instance = new InstallSetRegistry();
        }
        return instance;
    }


    /**
     * Access the documentation types for the given installation set type.
     */
    public InstallSetType[] getDocTypes(InstallSetType parent) {
        InstallSetType[] types = docTypes.get(parent);
        // Returns the stored array itself, shared by every caller, so it must not be modified; an
        // unregistered type gets a new empty array rather than null. For example HT_ROOT gives
        // HT_DOC then CFD_DOC, in the order written in the constructor.
        return types != null ? types : new InstallSetType[0];
    }


    /**
     * Access the possible models products for the given installation set type.
     */
    public InstallSetType[] getModelTypes(InstallSetType parent) {
        InstallSetType[] types = modelTypes.get(parent);
        // Same contract as getDocTypes. MODELMANAGER_ROOT and CLUSTER_ROOT come back with empty
        // arrays because registerSingle drops their NONE models before storing.
        return types != null ? types : new InstallSetType[0];
    }


    /**
     * Access the preview type for the given installation set type.
     */
    public InstallSetType getPreviewType(InstallSetType type) {
        // Unlike the array getters this can return null, both for an unregistered type and for a
        // root registered with no preview, such as DESIGN_ROOT.
        return previewType.get(type);
    }


    /**
     * Access if the given type is a shared documentation type among the 
     * installation sets.
     */
    public boolean isSharedDoc(InstallSetType type) {
        // True for any valid doc type given to register, including those only one root lists; root
        // types themselves are never added to this set.
        return sharedDocs.contains(type);
    }
    

    /**
     * Access if the given type is a shared models type among the installation sets.
     */
    public boolean isSharedModel(InstallSetType type) {
        return sharedModels.contains(type);
    }
    

    /**
     * Access if the given type is a shared previews type among the installation sets.
     */
    public boolean isSharedPreview(InstallSetType type) {
        return sharedPreviews.contains(type);
    }


    /**
     * Access the product owners of the given installation set type.
     */
    public InstallSetType[] getOwners(InstallSetType type) {
        // For a part type the result lists each root that named it, in registration order; for a
        // root it starts with the root itself. Tracing the constructor, HT_DOC yields CHEM_ROOT,
        // SSF_ROOT, HT_ROOT, CFD_ROOT, BATTERY_ROOT, FCE_ROOT, EDECM_ROOT, CORR_ROOT and
        // ELECTROCHEMISTRY_ROOT. Returns the stored array, or a new empty one for a type no root
        // registered.
        final InstallSetType[] ret = owners.get(type);
        return ret != null ? ret : new InstallSetType[0];
    }


    /**
     * Create the register with predefined types.
     */
    private InstallSetRegistry() {
        // The order of these calls fixes the order of every owner list, since addOwner appends.
        // Moving a call reorders getOwners results for the parts that root lists; ACO_DOC, for
        // example, is owned by SME_ROOT, MEMS_ROOT, ACO_ROOT and PIPE_ROOT in that order. Each
        // root is registered once here; a second register call for the same root would replace its
        // lists but append it to the owner lists again.
        register(InstallSetType.MPH_ROOT,
                 new InstallSetType[] {InstallSetType.COMMON_DOC,
                                       InstallSetType.MPH_DOC, InstallSetType.COMSOLSERVER_DOC},
                 new InstallSetType[] {InstallSetType.MPH_MODELS, InstallSetType.COMSOLSERVER_MPH_APPS},
                 InstallSetType.MPH_PREVIEWS);
        // Empty model array and null preview, so this root gets only its doc entry, and COMMON_DOC
        // gains a second owner after MPH_ROOT.
        register(InstallSetType.COMSOLCOMPILER,
                 new InstallSetType[] {InstallSetType.COMMON_DOC},
                 new InstallSetType[0], null);
        register(InstallSetType.CHEM_ROOT,
                 new InstallSetType[] {InstallSetType.CHEM_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.CHEM_MODELS, InstallSetType.COMSOLSERVER_CHEM_APPS},
                 InstallSetType.CHEM_PREVIEWS);
        register(InstallSetType.SME_ROOT,
                 new InstallSetType[] {InstallSetType.SME_DOC,
                                       InstallSetType.ACO_DOC},
                 new InstallSetType[] {InstallSetType.SME_MODELS, InstallSetType.COMSOLSERVER_SME_APPS},
                 InstallSetType.SME_PREVIEWS);
        register(InstallSetType.SSF_ROOT,
                 new InstallSetType[] {InstallSetType.SSF_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.SSF_MODELS},
                 InstallSetType.SSF_PREVIEWS);
        register(InstallSetType.HT_ROOT,
                 new InstallSetType[] {InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.HT_MODELS, InstallSetType.COMSOLSERVER_HT_APPS},
                 InstallSetType.HT_PREVIEWS);
        register(InstallSetType.MEMS_ROOT,
                 new InstallSetType[] {InstallSetType.MEMS_DOC,
                                       InstallSetType.SME_DOC,
                                       InstallSetType.ACO_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.MEMS_MODELS},
                 InstallSetType.MEMS_PREVIEWS);
        register(InstallSetType.METPROC_ROOT,
                 new InstallSetType[] {InstallSetType.METPROC_DOC},
                 new InstallSetType[] {InstallSetType.METPROC_MODELS},
                 InstallSetType.METPROC_PREVIEWS);
        // A null model passed to registerSingle leaves MATLIB_ROOT with one doc, an empty model
        // array and no preview.
        registerSingle(InstallSetType.MATLIB_ROOT, InstallSetType.MATLIB_DOC, null);
        register(InstallSetType.MFL_ROOT,
                 new InstallSetType[] {InstallSetType.MFL_DOC},
                 new InstallSetType[] {InstallSetType.MFL_MODELS, InstallSetType.COMSOLSERVER_MFL_APPS},
                 InstallSetType.MFL_PREVIEWS);
        register(InstallSetType.CAD_ROOT,
                 new InstallSetType[] {InstallSetType.CAD_DOC},
                 new InstallSetType[] {InstallSetType.CAD_MODELS},
                 InstallSetType.CAD_PREVIEWS);
        register(InstallSetType.ECAD_ROOT,
                 new InstallSetType[] {InstallSetType.ECAD_DOC},
                 new InstallSetType[] {InstallSetType.ECAD_MODELS},
                 InstallSetType.ECAD_PREVIEWS);
        register(InstallSetType.ACDC_ROOT,
                 new InstallSetType[] {InstallSetType.ACDC_DOC},
                 new InstallSetType[] {InstallSetType.ACDC_MODELS, InstallSetType.COMSOLSERVER_ACDC_APPS},
                 InstallSetType.ACDC_PREVIEWS);
        register(InstallSetType.RF_ROOT,
                 new InstallSetType[] {InstallSetType.RF_DOC},
                 new InstallSetType[] {InstallSetType.RF_MODELS, InstallSetType.COMSOLSERVER_RF_APPS},
                 InstallSetType.RF_PREVIEWS);
        register(InstallSetType.RAY_OPTICS_ROOT,
                 new InstallSetType[] {InstallSetType.RAY_OPTICS_DOC},
                 new InstallSetType[] {InstallSetType.RAY_OPTICS_MODELS, InstallSetType.COMSOLSERVER_RAY_OPTICS_APPS},
                 InstallSetType.RAY_OPTICS_PREVIEWS);
        register(InstallSetType.UQ_ROOT,
                 new InstallSetType[] {InstallSetType.UQ_DOC},
                 new InstallSetType[] {InstallSetType.UQ_MODELS, InstallSetType.COMSOLSERVER_UQ_APPS},
                 InstallSetType.UQ_PREVIEWS);
        register(InstallSetType.WAVE_OPTICS_ROOT,
                 new InstallSetType[] {InstallSetType.WAVE_OPTICS_DOC},
                 new InstallSetType[] {InstallSetType.WAVE_OPTICS_MODELS, InstallSetType.COMSOLSERVER_WAVE_OPTICS_APPS},
                 InstallSetType.WAVE_OPTICS_PREVIEWS);
        register(InstallSetType.ACO_ROOT,
                 new InstallSetType[] {InstallSetType.ACO_DOC,
                                       InstallSetType.SME_DOC},
                 new InstallSetType[] {InstallSetType.ACO_MODELS, InstallSetType.COMSOLSERVER_ACO_APPS},
                 InstallSetType.ACO_PREVIEWS);
        register(InstallSetType.MOLECULARFLOW_ROOT,
                 new InstallSetType[] {InstallSetType.MOLECULARFLOW_DOC},
                 new InstallSetType[] {InstallSetType.MOLECULARFLOW_MODELS, InstallSetType.COMSOLSERVER_MOLECULARFLOW_APPS},
                 InstallSetType.MOLECULARFLOW_PREVIEWS);
        register(InstallSetType.OPTLAB_ROOT,
                 new InstallSetType[] {InstallSetType.OPTLAB_DOC},
                 new InstallSetType[] {InstallSetType.OPTLAB_MODELS, InstallSetType.COMSOLSERVER_OPTLAB_APPS},
                 InstallSetType.OPTLAB_PREVIEWS);
        register(InstallSetType.CFD_ROOT,
                 new InstallSetType[] {InstallSetType.CFD_DOC,
                                       InstallSetType.HT_DOC},
                 new InstallSetType[] {InstallSetType.CFD_MODELS, InstallSetType.COMSOLSERVER_CFD_APPS},
                 InstallSetType.CFD_PREVIEWS);
        register(InstallSetType.PLASMA_ROOT,
                 new InstallSetType[] {InstallSetType.PLASMA_DOC},
                 new InstallSetType[] {InstallSetType.PLASMA_MODELS, InstallSetType.COMSOLSERVER_PLASMA_APPS},
                 InstallSetType.PLASMA_PREVIEWS);
        register(InstallSetType.POLYMER_ROOT,
                 new InstallSetType[] {InstallSetType.POLYMER_DOC,
                                       InstallSetType.OPTLAB_DOC},
                 new InstallSetType[] {InstallSetType.POLYMER_MODELS, InstallSetType.COMSOLSERVER_POLYMER_APPS},
                 InstallSetType.POLYMER_PREVIEWS);
        register(InstallSetType.POROUS_ROOT,
                 new InstallSetType[] {InstallSetType.POROUS_DOC},
                 new InstallSetType[] {InstallSetType.POROUS_MODELS, InstallSetType.COMSOLSERVER_POROUS_APPS},
                 InstallSetType.POROUS_PREVIEWS);
        register(InstallSetType.BATTERY_ROOT,
                 new InstallSetType[] {InstallSetType.BATTERY_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC,
                                       InstallSetType.OPTLAB_DOC},
                 new InstallSetType[] {InstallSetType.BATTERY_MODELS, InstallSetType.COMSOLSERVER_BATTERY_APPS},
                 InstallSetType.BATTERY_PREVIEWS);
        register(InstallSetType.FCE_ROOT,
                 new InstallSetType[] {InstallSetType.FCE_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.FCE_MODELS, InstallSetType.COMSOLSERVER_FCE_APPS},
                 InstallSetType.FCE_PREVIEWS);
        register(InstallSetType.GEOMECH_ROOT,
                 new InstallSetType[] {InstallSetType.GEOMECH_DOC},
                 new InstallSetType[] {InstallSetType.GEOMECH_MODELS, InstallSetType.COMSOLSERVER_GEOMECH_APPS},
                 InstallSetType.GEOMECH_PREVIEWS);
        register(InstallSetType.PARTICLE_ROOT,
                 new InstallSetType[] {InstallSetType.PARTICLE_DOC},
                 new InstallSetType[] {InstallSetType.PARTICLE_MODELS, InstallSetType.COMSOLSERVER_PARTICLE_APPS},
                 InstallSetType.PARTICLE_PREVIEWS);
        register(InstallSetType.EDECM_ROOT,
                 new InstallSetType[] {InstallSetType.EDECM_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.EDECM_MODELS},
                 InstallSetType.EDECM_PREVIEWS);
        register(InstallSetType.COMPMAT_MEMS,
                 new InstallSetType[] {InstallSetType.COMPMAT_MEMS_DOC},
                 new InstallSetType[] {InstallSetType.COMPMAT_MEMS_MODELS},
                 InstallSetType.COMPMAT_MEMS_PREVIEWS);
        register(InstallSetType.COMPMAT_SME,
                 new InstallSetType[] {InstallSetType.COMPMAT_SME_DOC},
                 new InstallSetType[] {InstallSetType.COMPMAT_SME_MODELS},
                 InstallSetType.COMPMAT_SME_PREVIEWS);
        register(InstallSetType.CORR_ROOT,
                 new InstallSetType[] {InstallSetType.CORR_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.CORR_MODELS},
                 InstallSetType.CORR_PREVIEWS);
        register(InstallSetType.PIPE_ROOT,
                 new InstallSetType[] {InstallSetType.PIPE_DOC,
                                       InstallSetType.ACO_DOC,
                                       InstallSetType.SME_DOC},
                 new InstallSetType[] {InstallSetType.PIPE_MODELS, InstallSetType.COMSOLSERVER_PIPE_APPS},
                 InstallSetType.PIPE_PREVIEWS);
        register(InstallSetType.MIXER_ROOT,
                 new InstallSetType[] {InstallSetType.MIXER_DOC},
                 new InstallSetType[] {InstallSetType.MIXER_MODELS, InstallSetType.COMSOLSERVER_MIXER_APPS},
                 InstallSetType.MIXER_PREVIEWS);
        register(InstallSetType.FATIGUE_ROOT,
                 new InstallSetType[] {InstallSetType.FATIGUE_DOC},
                 new InstallSetType[] {InstallSetType.FATIGUE_MODELS},
                 InstallSetType.FATIGUE_PREVIEWS);
        register(InstallSetType.ELECTROCHEMISTRY_ROOT,
                 new InstallSetType[] {InstallSetType.ELECTROCHEMISTRY_DOC,
                                       InstallSetType.HT_DOC,
                                       InstallSetType.CFD_DOC},
                 new InstallSetType[] {InstallSetType.ELECTROCHEMISTRY_MODELS, InstallSetType.COMSOLSERVER_ELECTROCHEMISTRY_APPS},
                 InstallSetType.ELECTROCHEMISTRY_PREVIEWS);
        register(InstallSetType.SEMICONDUCTOR_ROOT,
                 new InstallSetType[] {InstallSetType.SEMICONDUCTOR_DOC},
                 new InstallSetType[] {InstallSetType.SEMICONDUCTOR_MODELS, InstallSetType.COMSOLSERVER_SEMICONDUCTOR_APPS},
                 InstallSetType.SEMICONDUCTOR_PREVIEWS);
        register(InstallSetType.MULTIBODYDYNAMICS_ROOT,
                 new InstallSetType[] {InstallSetType.MULTIBODYDYNAMICS_DOC,
                                       InstallSetType.SME_DOC},
                 new InstallSetType[] {InstallSetType.MULTIBODYDYNAMICS_MODELS, InstallSetType.COMSOLSERVER_MULTIBODYDYNAMICS_APPS},
                 InstallSetType.MULTIBODYDYNAMICS_PREVIEWS);
        register(InstallSetType.ROTOR_ROOT,
                 new InstallSetType[] {InstallSetType.ROTOR_DOC},
                 new InstallSetType[] {InstallSetType.ROTOR_MODELS},
                 InstallSetType.ROTOR_PREVIEWS);
        register(InstallSetType.LGP_ROOT,
                 new InstallSetType[] {InstallSetType.LGP_DOC},
                 new InstallSetType[] {InstallSetType.LGP_MODELS, InstallSetType.COMSOLSERVER_LGP_APPS},
                 InstallSetType.LGP_PREVIEWS);
        register(InstallSetType.GRANULARFLOW_ROOT,
                 new InstallSetType[] {InstallSetType.GRANULARFLOW_DOC},
                 new InstallSetType[] {InstallSetType.GRANULARFLOW_MODELS, InstallSetType.COMSOLSERVER_GRANULARFLOW_APPS},
                 InstallSetType.GRANULARFLOW_PREVIEWS);
        // isValid filters out the NONE model, so this root gets an empty model array rather than a
        // NONE entry.
        registerSingle(InstallSetType.MODELMANAGER_ROOT, InstallSetType.MODELMANAGER_DOC, InstallSetType.NONE);
        // With both parts NONE the root is still registered, with empty arrays, a null preview and
        // itself as its only owner.
        registerSingle(InstallSetType.CLUSTER_ROOT, InstallSetType.NONE, InstallSetType.NONE);
        // The null preview is stored as a null map value and skipped by isValid, so it makes no
        // shared preview or owner entry.
        register(InstallSetType.DESIGN_ROOT,
                 new InstallSetType[] {InstallSetType.DESIGN_DOC},
                 new InstallSetType[] {InstallSetType.DESIGN_MODELS},
                 null);
        register(InstallSetType.LLINV_ROOT,
                 new InstallSetType[] {InstallSetType.LLINV_DOC},
                 new InstallSetType[] {InstallSetType.LLINV_MODELS},
                 InstallSetType.LLINV_PREVIEWS);
        register(InstallSetType.LLSW_ROOT,
                 new InstallSetType[] {InstallSetType.LLSW_DOC},
                 new InstallSetType[] {InstallSetType.LLSW_MODELS, InstallSetType.COMSOLSERVER_LLSW_APPS},
                 InstallSetType.LLSW_PREVIEWS);
        register(InstallSetType.LLAC_ROOT,
                 new InstallSetType[] {InstallSetType.LLAC_DOC},
                 new InstallSetType[] {InstallSetType.LLAC_MODELS},
                 InstallSetType.LLAC_PREVIEWS);
        register(InstallSetType.LLPROE_ROOT,
                 new InstallSetType[] {InstallSetType.LLPROE_DOC},
                 new InstallSetType[] {InstallSetType.LLPROE_MODELS},
                 InstallSetType.LLPROE_PREVIEWS);
        register(InstallSetType.LLCREOP_ROOT,
                 new InstallSetType[] {InstallSetType.LLCREOP_DOC},
                 new InstallSetType[] {InstallSetType.LLCREOP_MODELS},
                 InstallSetType.LLCREOP_PREVIEWS);
        register(InstallSetType.LLSE_ROOT,
                 new InstallSetType[] {InstallSetType.LLSE_DOC},
                 new InstallSetType[] {InstallSetType.LLSE_MODELS},
                 InstallSetType.LLSE_PREVIEWS);
        register(InstallSetType.LLEXCEL_ROOT,
                 new InstallSetType[] {InstallSetType.LLEXCEL_DOC},
                 new InstallSetType[] {InstallSetType.LLEXCEL_MODELS, InstallSetType.COMSOLSERVER_LLEXCEL_APPS},
                 InstallSetType.LLEXCEL_PREVIEWS);
        register(InstallSetType.LLREVIT_ROOT,
                 new InstallSetType[] {InstallSetType.LLREVIT_DOC},
                 new InstallSetType[] {InstallSetType.LLREVIT_MODELS},
                 InstallSetType.LLREVIT_PREVIEWS);
        register(InstallSetType.LLSIMULINK_ROOT,
                 new InstallSetType[] {InstallSetType.LLSIMULINK_DOC},
                 new InstallSetType[] {InstallSetType.LLSIMULINK_MODELS, InstallSetType.COMSOLSERVER_LLSIMULINK_APPS},
                 InstallSetType.LLSIMULINK_PREVIEWS);
        register(InstallSetType.NSM_MEMS,
                 new InstallSetType[] {InstallSetType.NSM_MEMS_DOC},
                 new InstallSetType[] {InstallSetType.NSM_MEMS_MODELS},
                 InstallSetType.NSM_MEMS_PREVIEWS);
        register(InstallSetType.NSM_SME,
                 new InstallSetType[] {InstallSetType.NSM_SME_DOC},
                 new InstallSetType[] {InstallSetType.NSM_SME_MODELS},
                 InstallSetType.NSM_SME_PREVIEWS);
        // Nothing is attached, so the lookups return empty arrays and null, and getOwners returns
        // just LICENSE_MANAGER.
        register(InstallSetType.LICENSE_MANAGER,
                 new InstallSetType[0],
                 new InstallSetType[0],
                 null);
        // MATLAB_SERVER_DOC appears only in this call, so MATLAB_ROOT is its only owner.
        register(InstallSetType.MATLAB_ROOT,
                 new InstallSetType[] {InstallSetType.MATLAB_DOC,
                                       InstallSetType.MATLAB_SERVER_DOC},
                 new InstallSetType[] {InstallSetType.MATLAB_MODELS},
                 InstallSetType.MATLAB_PREVIEWS);
    }


    /**
     * Helper method to register the given parameters.
     */
    private void register(InstallSetType type, InstallSetType[] d, InstallSetType[] m, InstallSetType p) {
        // A NONE root gets no map entries and no self-owner, but the loops below still run, so its
        // valid parts would be marked shared with NONE recorded as their owner.
        if(type != InstallSetType.NONE) {
            // The arrays are stored as given, not copied, and they are the same instances that the
            // getters hand out.
            docTypes.put(type, d);
            modelTypes.put(type, m);
            // p may be null; the map then keeps a null value for this root.
            previewType.put(type, p);
            addOwner(type, type);
        }
        // Null or NONE entries are skipped here but remain in the stored docTypes array, because d
        // was put into the map whole above.
        for(InstallSetType doc : d) {
            if(isValid(doc)) {
                sharedDocs.add(doc);
                addOwner(doc, type);
            }
        }
        // Each valid model gains this root as owner even when it also appears under another root,
        // so a model listed twice accumulates both roots.
        for(InstallSetType model : m) {
            if(isValid(model)) {
                sharedModels.add(model);
                addOwner(model, type);
            }
        }
        // Unlike d and m, p is a single value and is checked directly; null and NONE add nothing
        // to sharedPreviews or owners.
        if(isValid(p)) {
            sharedPreviews.add(p);
            addOwner(p, type);
        }
    }


    /**
     * Helper method to register the given parameters.
     */
    private void registerSingle(InstallSetType type, InstallSetType d, InstallSetType m) {
        // Builds a one-element array only when the value is valid, otherwise an empty one, so no
        // NONE or null reaches the stored arrays; the preview is always null for roots registered
        // this way.
        register(type, isValid(d) ? new InstallSetType[] {d} : new InstallSetType[0],
                       isValid(m) ? new InstallSetType[] {m} : new InstallSetType[0],
                       null);
    }


    /**
     * Add the owner.
     */
    private void addOwner(InstallSetType type, InstallSetType owner) {
        InstallSetType[] current = owners.get(type);
        // This is the first owner for the type, so a one-element array is stored directly without
        // going through CollectionUtil.
        if(current == null) {
            owners.put(type, new InstallSetType[] {owner});
            return;
        }
        // Passes current.length as the position, the end of the existing array, and replaces the
        // map value with the returned array; for HT_DOC this runs eight times after the first
        // owner was stored.
        owners.put(type, CollectionUtil.insert(current, new InstallSetType[] {owner}, current.length));
    }


    /**
     * Access if the type is set and not NONE.
     */
    private boolean isValid(InstallSetType type) {
        // Null and NONE both mean no part; register and registerSingle use this single check
        // before recording a doc, model or preview.
        return type != null && type != InstallSetType.NONE;
    }

}
