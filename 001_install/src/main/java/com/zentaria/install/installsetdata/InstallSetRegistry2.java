/*
 * Builds and serves a table of named install-set entries, each pairing one or more InstallSetType
 * roots with a license requirement and a set of option flags. The constructor stores the DvdInfo
 * and runs registerAll, which fills three maps: sharedEntries through InstallSetBuilder specs plus
 * one direct put, and primaryEntries and secondaryEntries through direct puts; registerLocales
 * adds locale doc entries and records reserved locale codes. findEntry resolves a name against the
 * primary map, then the shared map, then a platform-suffix fallback into the secondary map, while
 * getLicenseGroups does exact lookups in the same three maps. getInstance keeps one lazily created
 * registry, and the name getters report keys with or without hidden entries.
 */
package com.zentaria.install.installsetdata;

import com.zentaria.install.DvdInfo;
import com.zentaria.install.InstallSetType;
import com.zentaria.util.license.LicenseChecker;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.CollectionUtil;
import com.zentaria.util.methods.FlStringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Answers InstallSetSource lookups from in-memory maps. Every map is written only by registerAll
 * and the registerLocale calls it makes, so changing the table at runtime means calling
 * registerAll again, which rebuilds everything from the same DvdInfo.
 */
public class InstallSetRegistry2 implements InstallSetSource {
   /**
    * Exact-name entries. Both findEntry and getLicenseGroups consult this map first, so a key that
    * also exists in secondaryEntries (cad_p, cluster, clusterserver, clustermph, flbase,
    * flbase_rt, flbase_mph, fl, fl_rt, flserver, flmph, flmph_rt, fl_lic, ll_common) always
    * resolves to the value stored here when asked for by that exact name.
    */
   private final HashMap<String, InstallSetSource.InstallSetEntry> primaryEntries =
      new HashMap<>();
   /**
    * Fallback entries keyed by base names. findEntry reaches them only when a name with a
    * recognized platform suffix misses the other two maps, e.g. "ll_inv_win64" falls back to key
    * "ll_inv"; getLicenseGroups reads them by exact name, and getNames(true) lists their keys.
    */
   private final HashMap<String, InstallSetSource.InstallSetEntry> secondaryEntries = new HashMap<>();
   /**
    * Handed as the same live map to every InstallSetBuilder made in specWith, and also given the
    * direct "server_mph_app" put. It is searched after primaryEntries and before the suffix
    * fallback.
    */
   private final Map<String, InstallSetSource.InstallSetEntry> sharedEntries = new HashMap<>();
   /**
    * Bare locale codes recorded by registerLocale, currently "zh_CN" and "ja_JP". isReserved
    * answers from this set, while the entries themselves are keyed by the code plus "_doc".
    */
   private final Set<String> localeCodes = new HashSet<>();
   /**
    * Read in two places: localizeName prefixes the "_doc" keys with its path, and specWith passes
    * the same path to each builder. getPath() is called at each use and not cached, so the value
    * during a registerAll run decides those keys.
    */
   private final DvdInfo dvdInfo;
   /**
    * The single registry handed out by getInstance; once set it is returned for every later call
    * whatever DvdInfo those calls pass.
    */
   private static InstallSetRegistry2 instance;

   /**
    * Rebuilds the whole table in a fixed order: clear the maps, run the builder specs into
    * sharedEntries, fill primaryEntries (with the locale entries inserted midway), then clear and
    * fill secondaryEntries. Every map is cleared before its own puts, so a repeated call replaces
    * the earlier content instead of adding to it.
    */
   public void registerAll() {
      // Cleared first so isReserved only reports codes added by this run's registerLocale calls.
      this.localeCodes.clear();
      this.sharedEntries.clear();
      // primaryEntries is cleared here and again just before its direct puts; the builder specs in
      // between write to sharedEntries and leave this map empty.
      this.primaryEntries.clear();
      this.sharedEntries.clear();
      // Builder-based registrations: each specFor/specWith call gets the DVD path and
      // sharedEntries, and build() finishes the spec. Everything these calls add lands in the
      // map handed to the builder, not in primaryEntries.
      this
         .specFor("acdc", InstallSetType.ACDC_ROOT, LicenseType.ACDC)
         .withParts()
         .withAddins()
         .build();

      // Specs without option calls pass only prefix, root and license to InstallSetBuilder, so
      // build() alone decides what such a spec adds.
      this
         .specFor("aco", InstallSetType.ACO_ROOT, LicenseType.ACOUSTICS)
         .build();
      this
         .specFor("battery", InstallSetType.BATTERY_ROOT, LicenseType.BATTERYDESIGN)
         .build();
      // The "fce" root and license also appear in the withLicenses lists of the "cfd" and "ht"
      // specs and in the data_fluid entry below, so renaming or removing them touches several
      // places.
      this
         .specFor(
            "fce",
            InstallSetType.FCE_ROOT,
            LicenseType.FUELCELLANDELECTROLYZER
         )
         .build();

      // withEk followed by withoutApps is the most common option pair in these specs; the order of
      // these builder calls is kept the same throughout.
      this
         .specFor("cad", InstallSetType.CAD_ROOT, LicenseType.CADIMPORT)
         .withEk().withoutApps()
         .build();

      // The eight types given to withLicenses here match the "ht" spec's list except that each
      // names the other's main license: this one lists HEATTRANSFER where "ht" lists CFD. The
      // remaining seven are the same in both, so a change to the related fluid licenses belongs in
      // both lists.
      this
         .specFor("cfd", InstallSetType.CFD_ROOT, LicenseType.CFD)
         .withLicenses(
            LicenseType.HEATTRANSFER,
            LicenseType.CHEM,
            LicenseType.SUBSURFACEFLOW,
            LicenseType.BATTERYDESIGN,
            LicenseType.FUELCELLANDELECTROLYZER,
            LicenseType.ELECTRODEPOSITION,
            LicenseType.CORROSION,
            LicenseType.ELECTROCHEMISTRY
         )
         .build();

      // Single-line form of the same specFor/build chain; layout differs, behaviour does not.
      this.specFor("chem", InstallSetType.CHEM_ROOT, LicenseType.CHEM).build();

      // specWith takes the roots as an array, here two sub-roots sharing one license; specFor is
      // the one-root shortcut that wraps its root into an array the same way before calling
      // specWith.
      this
         .specWith(
            "compmat",
            arrayOf(
               new InstallSetType[] {
                  InstallSetType.COMPMAT_MEMS, InstallSetType.COMPMAT_SME
               }
            ),
            LicenseType.COMPOSITEMATERIALS
         )
         .withEk().withoutApps()
         .build();

      this
         .specFor("corr", InstallSetType.CORR_ROOT, LicenseType.CORROSION)
         .withEk().withoutApps()
         .build();

      // The only spec in this method that calls withoutPreviews.
      this
         .specFor(
            "design",
            InstallSetType.DESIGN_ROOT,
            LicenseType.DESIGN
         )
         .withEk().withoutApps()
         .withoutPreviews()
         .build();

      this
         .specFor("ecad", InstallSetType.ECAD_ROOT, LicenseType.ECADIMPORT)
         .withEk().withoutApps()
         .build();

      this
         .specFor(
            "echem",
            InstallSetType.ELECTROCHEMISTRY_ROOT,
            LicenseType.ELECTROCHEMISTRY
         )
         .build();

      this
         .specFor(
            "edecm",
            InstallSetType.EDECM_ROOT,
            LicenseType.ELECTRODEPOSITION
         )
         .withEk().withoutApps()
         .build();

      this
         .specFor(
            "fatigue",
            InstallSetType.FATIGUE_ROOT,
            LicenseType.FATIGUE
         )
         .withEk().withoutApps()
         .build();

      this
         .specFor(
            "geomech",
            InstallSetType.GEOMECH_ROOT,
            LicenseType.GEOMECHANICS
         )
         .build();
      // Besides withLicenses this spec adds withParts; see the "cfd" spec for how the two license
      // lists mirror each other.
      this
         .specFor("ht", InstallSetType.HT_ROOT, LicenseType.HEATTRANSFER)
         .withParts()
         .withLicenses(
            LicenseType.BATTERYDESIGN,
            LicenseType.FUELCELLANDELECTROLYZER,
            LicenseType.CFD,
            LicenseType.CHEM,
            LicenseType.CORROSION,
            LicenseType.ELECTROCHEMISTRY,
            LicenseType.ELECTRODEPOSITION,
            LicenseType.SUBSURFACEFLOW
         )
         .build();

      // withEk without withoutApps, unlike most withEk specs; the same pair appears on lgp,
      // metproc, polymer, uq and ll_simulink.
      this
         .specFor("lgp", InstallSetType.LGP_ROOT, LicenseType.LIQUIDANDGASPROPERTIES)
         .withEk()
         .build();

      // The ll specs for ac, creop, inv, proe, revit and se all use withAddins, withEk,
      // withoutApps and withUniqueEntries. ll_sw drops withEk and withoutApps, ll_simulink drops
      // withAddins and withoutApps, and ll_excel uses only withServerLicenses.
      this
         .specFor(
            "ll_ac",
            InstallSetType.LLAC_ROOT,
            LicenseType.LLAUTOCAD
         )
         .withAddins()
         .withEk().withoutApps()
         .withUniqueEntries()
         .build();
      this
         .specFor(
            "ll_creop",
            InstallSetType.LLCREOP_ROOT,
            LicenseType.LLCREOPARAMETRIC
         )
         .withAddins()
         .withEk().withoutApps()
         .withUniqueEntries()
         .build();

      // withServerLicenses appears only in this spec, with STRUCTURALMECHANICS as its one server
      // license.
      this
         .specFor(
            "ll_excel",
            InstallSetType.LLEXCEL_ROOT,
            LicenseType.LLEXCEL
         )
         .withServerLicenses(LicenseType.STRUCTURALMECHANICS)
         .build();
      this
         .specFor(
            "ll_inv",
            InstallSetType.LLINV_ROOT,
            LicenseType.LLINVENTOR
         )
         .withAddins()
         .withEk().withoutApps()
         .withUniqueEntries()
         .build();
      this
         .specFor(
            "ll_proe",
            InstallSetType.LLPROE_ROOT,
            LicenseType.LLPROENGINEER
         )
         .withAddins()
         .withEk().withoutApps()
         .withUniqueEntries()
         .build();
      this
         .specFor(
            "ll_revit",
            InstallSetType.LLREVIT_ROOT,
            LicenseType.LLREVIT
         )
         .withAddins()
         .withEk().withoutApps()
         .withUniqueEntries()
         .build();
      this
         .specFor(
            "ll_se",
            InstallSetType.LLSE_ROOT,
            LicenseType.LLSOLIDEDGE
         )
         .withAddins()
         .withEk().withoutApps()
         .withUniqueEntries()
         .build();
      // withUniqueEntries is called before withEk here, the reverse of the other ll specs; both
      // calls still happen before build().
      this
         .specFor(
            "ll_simulink",
            InstallSetType.LLSIMULINK_ROOT,
            LicenseType.LLSIMULINK
         )
         .withUniqueEntries()
         .withEk()
         .build();
      this
         .specFor(
            "ll_sw",
            InstallSetType.LLSW_ROOT,
            LicenseType.LLSOLIDWORKS
         )
         .withAddins()
         .withUniqueEntries()
         .build();

      // withoutModelsAndApps appears only in this spec; it is used instead of withoutApps rather
      // than alongside it.
      this
         .specFor(
            "matlib",
            InstallSetType.MATLIB_ROOT,
            LicenseType.MATLIB
         )
         .withoutModelsAndApps()
         .build();

      this
         .specFor(
            "mbd",
            InstallSetType.MULTIBODYDYNAMICS_ROOT,
            LicenseType.MULTIBODYDYNAMICS
         )
         .withParts()
         .build();

      this
         .specFor("mems", InstallSetType.MEMS_ROOT, LicenseType.MEMS)
         .withEk().withoutApps()
         .build();

      this
         .specFor(
            "metproc",
            InstallSetType.METPROC_ROOT,
            LicenseType.METALPROCESSING
         )
         .withEk()
         .build();

      this
         .specFor(
            "mfl",
            InstallSetType.MFL_ROOT,
            LicenseType.MICROFLUIDICS
         )
         .withParts()
         .build();

      this
         .specFor("mixer", InstallSetType.MIXER_ROOT, LicenseType.MIXER)
         .withParts()
         .build();

      this
         .specFor(
            "molec",
            InstallSetType.MOLECULARFLOW_ROOT,
            LicenseType.MOLECULARFLOW
         )
         .build();

      // The base "mph" spec; the primary map also holds many MPH_ROOT entries under the same
      // license, added directly rather than through a builder.
      this
         .specFor("mph", InstallSetType.MPH_ROOT, LicenseType.ZENTARIA)
         .withEk().withoutApps()
         .build();

      // Put straight into sharedEntries instead of going through a builder, so its content is
      // exactly what is written here: one server-apps install set, the server license and
      // markUnified. Living in sharedEntries, it survives the primaryEntries.clear() further down
      // and is found by findEntry after a primary miss.
      this.sharedEntries
         .put(
            "server_mph_app",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLSERVER_MPH_APPS
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLSERVER
                  )
               )
               .markUnified()
         );

      // The prefix "mph_ml" is also a key in secondaryEntries; the builder's output and that
      // secondary entry are stored in different maps.
      this
         .specFor(
            "mph_ml",
            InstallSetType.MATLAB_ROOT,
            LicenseType.LLMATLAB
         )
         .withEk().withoutApps()
         .build();

      // Second specWith use with two sub-roots under one license, built like "compmat".
      this
         .specWith(
            "nsm",
            arrayOf(
               new InstallSetType[] {
                  InstallSetType.NSM_MEMS, InstallSetType.NSM_SME
               }
            ),
            LicenseType.NONLINEARSTRUCTMATERIALS
         )
         .withEk().withoutApps()
         .build();

      // optlab has no builder options; the secondary map separately holds "optlab" and "optlab_rt"
      // for suffixed lookups.
      this
         .specFor("optlab", InstallSetType.OPTLAB_ROOT, LicenseType.OPTIMIZATION)
         .build();

      this.specFor(
            "particle",
            InstallSetType.PARTICLE_ROOT,
            LicenseType.PARTICLETRACING
         )
         .build();
      this
         .specFor(
            "pipe",
            InstallSetType.PIPE_ROOT,
            LicenseType.PIPEFLOW
         )
         .build();

      this
         .specFor(
            "plasma",
            InstallSetType.PLASMA_ROOT,
            LicenseType.PLASMA
         )
         .withAddins()
         .build();

      this
         .specFor(
            "polymer",
            InstallSetType.POLYMER_ROOT,
            LicenseType.POLYMERFLOW
         )
         .withAddins()
         .withEk()
         .build();

      this
         .specFor(
            "porous",
            InstallSetType.POROUS_ROOT,
            LicenseType.POROUSMEDIAFLOW
         )
         .build();

      this.specFor("rf", InstallSetType.RF_ROOT, LicenseType.RF).withParts()
         .build();

      this
         .specFor("rotor", InstallSetType.ROTOR_ROOT, LicenseType.ROTORDYNAMICS)
         .withEk().withoutApps()
         .build();

      this
         .specFor(
            "roptics",
            InstallSetType.RAY_OPTICS_ROOT,
            LicenseType.RAYOPTICS
         )
         .withParts()
         .build();

      this
         .specFor(
            "semicond",
            InstallSetType.SEMICONDUCTOR_ROOT,
            LicenseType.SEMICONDUCTOR
         )
         .build();

      // Adds two extra licenses through withLicenses; like "cfd" and "ht" the list is fixed here
      // and not derived from other specs.
      this
         .specFor(
            "sme",
            InstallSetType.SME_ROOT,
            LicenseType.STRUCTURALMECHANICS
         )
         .withParts()
         .withLicenses(
            LicenseType.ACOUSTICS,
            LicenseType.MEMS
         )
         .build();

      this
         .specFor("ssf", InstallSetType.SSF_ROOT, LicenseType.SUBSURFACEFLOW)
         .withAddins()
         .withEk().withoutApps()
         .build();

      this
         .specFor("uq", InstallSetType.UQ_ROOT, LicenseType.UQ)
         .withEk()
         .build();

      this
         .specFor(
            "woptics",
            InstallSetType.WAVE_OPTICS_ROOT,
            LicenseType.WAVEOPTICS
         )
         .withParts()
         .build();

      // Second clear of primaryEntries. Because the builders above were handed sharedEntries, this
      // leaves their output in place and empties only the map the direct puts below fill.
      this.primaryEntries.clear();

      // Same roots and license as the secondary entries "cad_p", "cad_inv" and "cad_proe": the
      // runtime, CAD and design roots plus the seven ll CAD roots, ten types in all, under
      // CADIMPORT. The exact name "cad_p" always returns this primary copy; suffixed forms such as
      // "cad_p_linux" fall through to the secondary copy.
      this.primaryEntries
         .put(
            "cad_p",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.CAD_ROOT,
                     InstallSetType.DESIGN_ROOT,
                     InstallSetType.LLINV_ROOT,
                     InstallSetType.LLPROE_ROOT,
                     InstallSetType.LLSW_ROOT,
                     InstallSetType.LLAC_ROOT,
                     InstallSetType.LLSE_ROOT,
                     InstallSetType.LLCREOP_ROOT,
                     InstallSetType.LLREVIT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CADIMPORT
                  )
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      // Nine per-translator entries follow, each holding one TRANSL type under the same cat5
      // license. Secondary "cad_cat5" bundles all nine types in one entry, so "cad_cat5_win64"
      // falls back to the bundle while "cad_cat5_inv" finds only its single type here by exact
      // name.
      this.primaryEntries
         .put(
            "cad_cat5_cad",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_CAD
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_inv",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_INV
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_proe",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_PROE
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_sw",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_SW
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_ac",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_AC
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_sc",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_SC
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_se",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_SE
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_cp",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_CP
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "cad_cat5_revit",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_REVIT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      // Plain entries without markPrimary, so no platform suffix is needed or used to find
      // them.
      this.primaryEntries
         .put(
            "modelmanager",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MODELMANAGER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.MODELMANAGER
                  )
               )
               .markDocumented()
         );
      // The doc entry shares the MODELMANAGER license with "modelmanager" and is also
      // markDocumented, but installs only the doc set type.
      this.primaryEntries
         .put(
            "modelmanager_doc",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MODELMANAGER_DOC
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.MODELMANAGER
                  )
               )
               .markDocumented()
         );
      // The three cluster entries share CLUSTER_ROOT and CLUSTERNODE and differ only by flag:
      // none, markUnified, markDocumented. The secondary map repeats all three with the same
      // flags, so suffixed forms such as "clustermph_win64" get an equivalent entry.
      this.primaryEntries
         .put(
            "cluster",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CLUSTER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CLUSTERNODE
                  )
               )
         );
      this.primaryEntries
         .put(
            "clusterserver",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CLUSTER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CLUSTERNODE
                  )
               )
               .markUnified()
         );
      this.primaryEntries
         .put(
            "clustermph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CLUSTER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CLUSTERNODE
                  )
               )
               .markDocumented()
         );
      // The key depends on the DvdInfo path: with path "p" it is "p_common_doc", with a null path
      // it is just "common_doc". A lookup must use the same prefixed form.
      this.primaryEntries
         .put(
            localizeName("common_doc"),
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMMON_DOC
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markDocumented()
         );
      // flbase, flbase_mph, flbase_plug, fl and flmph all install MPH_ROOT under the same license
      // with feature name "feature_fl". Their _rt variants add the runtime type and
      // withCompilerRuntime; in this map only flmph_rt among them is markPrimary.
      this.primaryEntries
         .put(
            "flbase",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
         );
      // Exact lookups of "flbase_rt" return this entry, which is not markPrimary; the markPrimary
      // copy in secondaryEntries is only returned for suffixed names like "flbase_rt_win64".
      this.primaryEntries
         .put(
            "flbase_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .withName("feature_fl")
               .withCompilerRuntime()
         );

      this.primaryEntries
         .put(
            "flbase_mph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
         );
      // Differs from flbase_mph by the added runtime type and withCompilerRuntime, and by lacking
      // markPrimary.
      this.primaryEntries
         .put(
            "flbase_mph_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .withName("feature_fl")
               .markDocumented()
               .withCompilerRuntime()
         );

      // Ends in "maclnx", which is not in findEntry's suffix list, so this key is found only by
      // its exact name. The same holds for every other _maclnx key here, and all three
      // markCompressed entries in this map end in _maclnx.
      this.primaryEntries
         .put(
            "flbase_plug_javagui_rt_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .withName("feature_fl")
               .markDocumented()
               .markCompressed()
               .withCompilerRuntime()
         );

      this.primaryEntries
         .put(
            "flbase_plug",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
         );
      // Same contents as flbase_mph_rt under a different key; the two are independent entries, so
      // a change to one does not reach the other.
      this.primaryEntries
         .put(
            "flbase_plug_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .withName("feature_fl")
               .markDocumented()
               .withCompilerRuntime()
         );
      // Same shape as "flbase": MPH_ROOT, markPrimary and "feature_fl"; the secondary map holds an
      // identical "fl" for suffixed names.
      this.primaryEntries
         .put(
            "fl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
         );
      this.primaryEntries
         .put(
            "fl_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .withName("feature_fl")
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "flmph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
         );
      // Unlike the other primary _rt entries of this family this one is markPrimary, matching its
      // secondary copy flag for flag.
      this.primaryEntries
         .put(
            "flmph_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
               .withCompilerRuntime()
         );
      // markPrimary, unlike flbase_plug_javagui_rt_maclnx above, which has otherwise the same
      // roots and flags.
      this.primaryEntries
         .put(
            "flbase_plug_rt_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
               .markCompressed()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "flmph_javagui_rt_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
               .markCompressed()
               .withCompilerRuntime()
         );
      // The only MPH_ROOT entry in this map whose requirement is the server license alone; like
      // the other entries with only that license it is markUnified.
      this.primaryEntries
         .put(
            "flserver",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLSERVER
                  )
               )
               .markPrimary()
               .withName("feature_fl")
               .markUnified()
         );
      // Localized like common_doc, so its key carries the DvdInfo path prefix when one is set.
      this.primaryEntries
         .put(
            localizeName("server_doc"),
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLSERVER_DOC
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLSERVER
                  )
               )
               .markUnified()
         );
      // ofNames takes license names as strings: the main license type's toString() plus the
      // literal "nockl" (or "ckl" below). These keys have no underscore, while the secondary
      // copies are keyed "mph_nockl" and "mph_ckl" and are markDocumented instead of markPrimary.
      this.primaryEntries
         .put(
            "mphnockl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.ZENTARIA.toString(),
                     "nockl"
                  )
               )
               .markPrimary()
         );
      this.primaryEntries
         .put(
            "mphckl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.ZENTARIA.toString(),
                     "ckl"
                  )
               )
               .markPrimary()
         );
      // Holds the runtime-plus-MPH set for the maclnx name only; other platforms such as
      // "mph_rt_glnxa64" fall back to secondary "mph_rt".
      this.primaryEntries
         .put(
            "mph_rt_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withCompilerRuntime()
         );

      // Exact-name entry for the maclnx setup; names such as "fl_setup_win64" fall back to
      // secondary "fl_setup" instead.
      this.primaryEntries
         .put(
            "fl_setup_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
         );

      // Also present in secondaryEntries with the same content, so both "fl_lic" and
      // "fl_lic_win64" resolve to an equivalent entry.
      this.primaryEntries
         .put(
            "fl_lic",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LICENSE_MANAGER
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
         );
      // Localized key like the other "_doc" entries. It spans two install set roots under a single
      // ZENTARIA requirement.
      this.primaryEntries
         .put(
            localizeName("fl_lic_doc"),
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     new InstallSetType[]{
                        InstallSetType.MPH_ROOT,
                        InstallSetType.LICENSE_MANAGER
                     }
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ZENTARIA
                  )
               )
               .withName("feature_fl_lic_doc")
         );
      // No secondary "ht_rt" exists, so only this exact key resolves; a suffixed "ht_rt_win64"
      // finds nothing unless the shared map holds that name.
      this.primaryEntries
         .put(
            "ht_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.HT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.HEATTRANSFER
                  )
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );

      // The requirement lists both licenses of its two ll roots. The secondary copy is identical,
      // so "ll_common" and "ll_common_win64" give equivalent entries.
      this.primaryEntries
         .put(
            "ll_common",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLINV_ROOT,
                     InstallSetType.LLSW_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.LLINVENTOR,
                     LicenseType.LLSOLIDWORKS
                  )
               )
               .markPrimary()
               .withName("feature_cem")
               .markDocumented()
               .withCompilerRuntime()
               .withEk()
         );

      // Three LLEXCEL_ROOT entries differing in runtime and flags: ll_excel_mph is markDocumented,
      // ll_excel_mph_rt adds the runtime type, withCompilerRuntime and withEk, and ll_excel_server
      // is markUnified. None is markPrimary; the secondary "ll_excel" answers suffixed names.
      this.primaryEntries
         .put(
            "ll_excel_mph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LLEXCEL_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.LLEXCEL
                  )
               )
               .markDocumented()
         );
      this.primaryEntries
         .put(
            "ll_excel_mph_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLEXCEL_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLEXCEL)
               )
               .markDocumented()
               .withCompilerRuntime()
               .withEk()
         );

      this.primaryEntries
         .put(
            "ll_excel_server",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LLEXCEL_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.LLEXCEL
                  )
               )
               .markUnified()
         );

      // Two roots with their two matching licenses and feature name "feature_cem"; the "mph"
      // prefix is part of the key, not a separate lookup.
      this.primaryEntries
         .put(
            "mphmph_ml",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     new InstallSetType[]{
                        InstallSetType.MATLAB_ROOT,
                        InstallSetType.LLSIMULINK_ROOT
                     }
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.LLMATLAB,
                     LicenseType.LLSIMULINK
                  )
               )
               .markPrimary()
               .withName("feature_cem")
               .markDocumented()
         );

      // Feature name "feature_ml", shared with the secondary mph_ml entries, and markUnified like
      // other server-side entries.
      this.primaryEntries
         .put(
            "mphserver_ml",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MATLAB_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.LLMATLAB
                  )
               )
               .markPrimary()
               .withName("feature_ml")
               .markUnified()
         );

      // The only requirement here built with ofLicenses rather than ofEachLicense or ofNames,
      // pairing the server license with LLMATLAB. Its key is localized like the other "_doc"
      // entries.
      this.primaryEntries
         .put(
            localizeName("mphserver_ml_doc"),
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MATLAB_SERVER_DOC
                  ),
                  LicenseRequirement.ofLicenses(
                     LicenseType.COMSOLSERVER,
                     LicenseType.LLMATLAB
                  )
               )
               .markUnified()
         );

      // In each data_* entry the license list follows its data roots: entries with several roots
      // (data_earth, data_fluid, data_magnetic, data_mems, data_optical, data_piezo) give one
      // license per root in the same order, and data_earth_rt adds the runtime type without a
      // license of its own.
      this.primaryEntries
         .put(
            "data_battery",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.BATTERY_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.BATTERYDESIGN
                  )
               )
         );

      // The only requirement that takes its license from a LicenseChecker constant instead of a
      // LicenseType value; the roots are those of the chem spec.
      this.primaryEntries
         .put(
            "data_capeopen",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CHEM_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseChecker.CAPE_OPEN
                  )
               )
               .withName("feature_cem")
         );

      this.primaryEntries
         .put(
            "data_corr",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CORR_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CORROSION
                  )
               )
         );

      this.primaryEntries
         .put(
            "data_earth",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     new InstallSetType[]{
                        InstallSetType.ACO_ROOT,
                        InstallSetType.HT_ROOT
                     }
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ACOUSTICS,
                     LicenseType.HEATTRANSFER
                  )
               )
         );

      // Like data_earth plus the runtime type, withCompilerRuntime and withEk; the license list
      // stays at two entries because the runtime type has none.
      this.primaryEntries
         .put(
            "data_earth_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.ACO_ROOT,
                     InstallSetType.HT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ACOUSTICS,
                     LicenseType.HEATTRANSFER
                  )
               )
               .withCompilerRuntime()
               .withEk()
         );

      this.primaryEntries
         .put(
            "data_eqdis",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.PLASMA_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.PLASMA
                  )
               )
         );

      // Eleven roots and eleven licenses line up one to one; adding or removing a root here needs
      // the matching license at the same position.
      this.primaryEntries
         .put(
            "data_fluid",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     new InstallSetType[]{
                        InstallSetType.ACO_ROOT,
                        InstallSetType.BATTERY_ROOT,
                        InstallSetType.FCE_ROOT,
                        InstallSetType.CHEM_ROOT,
                        InstallSetType.HT_ROOT,
                        InstallSetType.LGP_ROOT,
                        InstallSetType.MEMS_ROOT,
                        InstallSetType.MFL_ROOT,
                        InstallSetType.SSF_ROOT,
                        InstallSetType.CFD_ROOT,
                        InstallSetType.PIPE_ROOT
                     }
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ACOUSTICS,
                     LicenseType.BATTERYDESIGN,
                     LicenseType.FUELCELLANDELECTROLYZER,
                     LicenseType.CHEM,
                     LicenseType.HEATTRANSFER,
                     LicenseType.LIQUIDANDGASPROPERTIES,
                     LicenseType.MEMS,
                     LicenseType.MICROFLUIDICS,
                     LicenseType.SUBSURFACEFLOW,
                     LicenseType.CFD,
                     LicenseType.PIPEFLOW
                  )
               )
               .withName("feature_cem")
         );

      this.primaryEntries
         .put(
            "data_fce",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.FCE_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.FUELCELLANDELECTROLYZER
                  )
               )
         );

      // Roots and licenses pair as ACDC/ACDC and RF/RF, with feature name "feature_cem" like most
      // multi-root data entries.
      this.primaryEntries
         .put(
            "data_magnetic",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.ACDC_ROOT,
                     InstallSetType.RF_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ACDC,
                     LicenseType.RF
                  )
               )
               .withName("feature_cem")
         );

      this.primaryEntries
         .put(
            "data_mems",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MEMS_ROOT,
                     InstallSetType.SME_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.MEMS,
                     LicenseType.STRUCTURALMECHANICS
                  )
               )
               .withName("feature_cem")
         );

      this.primaryEntries
         .put(
            "data_optical",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.RAY_OPTICS_ROOT,
                     InstallSetType.WAVE_OPTICS_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.RAYOPTICS,
                     LicenseType.WAVEOPTICS
                  )
               )
               .withName("feature_cem")
         );

      this.primaryEntries
         .put(
            "data_piezo",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.ACO_ROOT,
                     InstallSetType.MEMS_ROOT,
                     InstallSetType.SME_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ACOUSTICS,
                     LicenseType.MEMS,
                     LicenseType.STRUCTURALMECHANICS
                  )
               )
               .withName("feature_cem")
         );

      // A one-root variant of data_piezo with only MEMS, under the same feature name.
      this.primaryEntries
         .put(
            "data_piezo_r",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MEMS_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.MEMS
                  )
               )
               .withName("feature_cem")
         );

      // The only entry with feature name "feature_semicond".
      this.primaryEntries
         .put(
            "data_semi",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.SEMICONDUCTOR_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.SEMICONDUCTOR
                  )
               )
               .withName("feature_semicond")
         );

      this.primaryEntries
         .put(
            "data_thermo",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.HT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.HEATTRANSFER
                  )
               )
         );

      // Called midway through the primary puts; it adds "zh_CN_doc" and "ja_JP_doc" to
      // primaryEntries and the bare codes to localeCodes. A later put with one of those keys would
      // replace the locale entry, since HashMap.put overwrites.
      this.registerLocales();
      // runtime and its seven platform variants below have identical content. They are listed one
      // by one because findEntry would strip a suffix such as "win64" and look up "runtime" in
      // secondaryEntries, which has no such key; a name with no explicit entry, like
      // "runtime_linux", therefore finds nothing unless the shared map holds it.
      this.primaryEntries
         .put(
            "runtime",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );

      this.primaryEntries
         .put(
            "runtime_win64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "runtime_glnxa64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "runtime_glnxarm64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "runtime_macosx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "runtime_maci64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );

      this.primaryEntries
         .put(
            "runtime_macarm64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "runtime_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withRuntimeUnpack()
               .withCompilerRuntime()
         );

      // Same install set as the runtime base entries, but marked withoutUnpack instead of
      // withRuntimeUnpack.
      this.primaryEntries
         .put(
            "runtime_exe_win64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withoutUnpack()
               .withCompilerRuntime()
         );

      // withCompilerUnpack marks this entry and the two _ext_ entries, distinct from
      // withRuntimeUnpack on the runtime family and withoutUnpack on runtime_exe_win64. "base" is
      // not a recognized suffix, so only this exact key resolves.
      this.primaryEntries
         .put(
            "runtime_installer_base",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withCompilerUnpack()
               .withCompilerRuntime()
         );
      this.primaryEntries
         .put(
            "runtime_ext_win64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLCOMPILER
                  )
               )
               .markDocumented()
               .withCompilerUnpack()
               .withCompilerRuntime()
         );

      // Same shape as runtime_ext_win64 but gated on CADIMPORT instead of the compiler license,
      // with withEk added.
      this.primaryEntries
         .put(
            "runtime_ext_cad_win64",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CADIMPORT
                  )
               )
               .markDocumented()
               .withCompilerUnpack()
               .withCompilerRuntime()
               .withEk()
         );

      // Built without a LicenseRequirement, like secondary "fl_setup_runtime"; what
      // getLicenseGroups reports for it depends on what InstallSetEntry's one-argument constructor
      // sets as its requirement.
      this.primaryEntries
         .put(
            "fl_setup_runtime_maclnx",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     new InstallSetType[]{
                        InstallSetType.COMSOLRUNTIME
                     }
                  )
               )
               .withoutUnpack()
               .withCompilerRuntime()
         );

      // Cleared here rather than at the top; nothing earlier in registerAll writes to
      // secondaryEntries, so the map ends up holding only the puts below.
      this.secondaryEntries.clear();
      // Found by suffixed names such as "fl_setup_runtime_win64"; the maclnx form has its own
      // primary entry because "maclnx" is not a recognized suffix.
      this.secondaryEntries
         .put(
            "fl_setup_runtime",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     new InstallSetType[]{
                        InstallSetType.COMSOLRUNTIME
                     }
                  )
               )
               .markPrimary()
               .withoutUnpack()
               .withCompilerRuntime()
         );

      // cad_p, cad_inv and cad_proe hold the same ten types under CADIMPORT, so "cad_inv_win64"
      // and "cad_proe_win64" yield the same content as the primary "cad_p".
      this.secondaryEntries
         .put(
            "cad_p",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.CAD_ROOT,
                     InstallSetType.DESIGN_ROOT,
                     InstallSetType.LLINV_ROOT,
                     InstallSetType.LLPROE_ROOT,
                     InstallSetType.LLSW_ROOT,
                     InstallSetType.LLAC_ROOT,
                     InstallSetType.LLSE_ROOT,
                     InstallSetType.LLCREOP_ROOT,
                     InstallSetType.LLREVIT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CADIMPORT
                  )
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      // The bundle of all nine cat5 translator types that the per-translator primary entries split
      // up.
      this.secondaryEntries
         .put(
            "cad_cat5",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.TRANSL_CATIA5_CAD,
                     InstallSetType.TRANSL_CATIA5_INV,
                     InstallSetType.TRANSL_CATIA5_PROE,
                     InstallSetType.TRANSL_CATIA5_SW,
                     InstallSetType.TRANSL_CATIA5_AC,
                     InstallSetType.TRANSL_CATIA5_SC,
                     InstallSetType.TRANSL_CATIA5_SE,
                     InstallSetType.TRANSL_CATIA5_CP,
                     InstallSetType.TRANSL_CATIA5_REVIT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CATIA5
                  )
               )
               .markPrimary()
         );
      this.secondaryEntries
         .put(
            "cad_inv",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.CAD_ROOT,
                     InstallSetType.DESIGN_ROOT,
                     InstallSetType.LLINV_ROOT,
                     InstallSetType.LLPROE_ROOT,
                     InstallSetType.LLSW_ROOT,
                     InstallSetType.LLAC_ROOT,
                     InstallSetType.LLSE_ROOT,
                     InstallSetType.LLCREOP_ROOT,
                     InstallSetType.LLREVIT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CADIMPORT
                  )
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      this.secondaryEntries
         .put(
            "cad_proe",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.CAD_ROOT,
                     InstallSetType.DESIGN_ROOT,
                     InstallSetType.LLINV_ROOT,
                     InstallSetType.LLPROE_ROOT,
                     InstallSetType.LLSW_ROOT,
                     InstallSetType.LLAC_ROOT,
                     InstallSetType.LLSE_ROOT,
                     InstallSetType.LLCREOP_ROOT,
                     InstallSetType.LLREVIT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CADIMPORT
                  )
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      // Adds the runtime type to DESIGN_ROOT under the DESIGN license; reached through names such
      // as "design_win64" when no map holds that full name.
      this.secondaryEntries
         .put(
            "design",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.DESIGN_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.DESIGN
                  )
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      // Identical to the primary cluster entries, so the suffixed forms behave like the exact
      // names.
      this.secondaryEntries
         .put(
            "cluster",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CLUSTER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CLUSTERNODE
                  )
               )
         );

      this.secondaryEntries
         .put(
            "clusterserver",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CLUSTER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CLUSTERNODE
                  )
               )
               .markUnified()
         );

      this.secondaryEntries
         .put(
            "clustermph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.CLUSTER_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.CLUSTERNODE
                  )
               )
               .markDocumented()
         );

      // Same as the primary "flbase"; exact "flbase" returns the primary copy, "flbase_glnxa64"
      // returns this one.
      this.secondaryEntries
         .put(
            "flbase",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
         );

      // Differs from primary "flbase_rt" by markPrimary. "flbase_rt" gets the primary entry,
      // while "flbase_rt_win64" gets this one.
      this.secondaryEntries
         .put(
            "flbase_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .withCompilerRuntime()
         );
      this.secondaryEntries
         .put(
            "flbase_mph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
         );

      // fl and fl_rt here are both markPrimary, while primary "fl_rt" is not, so "fl_rt" and
      // "fl_rt_win64" return entries that differ in that flag.
      this.secondaryEntries
         .put(
            "fl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
         );

      this.secondaryEntries
         .put(
            "fl_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .withCompilerRuntime()
         );
      // Matches primary "flserver", including the server license and markUnified.
      this.secondaryEntries
         .put(
            "flserver",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.COMSOLSERVER
                  )
               )
               .markPrimary()
               .withName("feature_fl")
               .markUnified()
         );

      this.secondaryEntries
         .put(
            "flmph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
         );

      // Identical to primary "flmph_rt", so the exact and suffixed names agree.
      this.secondaryEntries
         .put(
            "flmph_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .markDocumented()
               .withCompilerRuntime()
         );

      // Exists only in this map, so bare "fl_jvm" is not found by findEntry (its last segment
      // "jvm" is not a recognized suffix) unless the shared map holds it, while "fl_jvm_win64"
      // resolves here. getLicenseGroups, which reads exact names, does return this entry for
      // "fl_jvm".
      this.secondaryEntries
         .put(
            "fl_jvm",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .withCompilerRuntime()
         );
      // fl_setup_base and fl_setup are reached only as suffixed names such as
      // "fl_setup_base_win64", since "base" and "setup" are not recognized suffixes.
      this.secondaryEntries
         .put(
            "fl_setup_base",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
               .withCompilerRuntime()
         );
      this.secondaryEntries
         .put(
            "fl_setup",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withName("feature_fl")
         );

      // Reached by names like "mph_win64"; exact "mph" is looked up in the primary and shared maps
      // only.
      this.secondaryEntries
         .put(
            "mph",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
         );

      // Serves every platform except maclnx, which has the primary "mph_rt_maclnx" under its full
      // name.
      this.secondaryEntries
         .put(
            "mph_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
               .withCompilerRuntime()
         );

      // Counterparts of primary mphnockl and mphckl under underscored keys, markDocumented instead
      // of markPrimary; reached as e.g. "mph_nockl_win64".
      this.secondaryEntries
         .put(
            "mph_nockl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.ZENTARIA.toString(),
                     "nockl"
                  )
               )
               .markDocumented()
         );
      this.secondaryEntries
         .put(
            "mph_ckl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.ZENTARIA.toString(),
                     "ckl"
                  )
               )
               .markDocumented()
         );
      this.secondaryEntries
         .put(
            "fl_lic",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LICENSE_MANAGER
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.ZENTARIA)
               )
               .markPrimary()
         );

      this.secondaryEntries
         .put(
            "ll_common",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLINV_ROOT,
                     InstallSetType.LLSW_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLINVENTOR, LicenseType.LLSOLIDWORKS)
               )
               .markPrimary()
               .withName("feature_cem")
               .markDocumented()
               .withCompilerRuntime()
               .withEk()
         );
      // Each ll tool entry pairs the runtime type with one ll root and its license, all
      // markPrimary with withCompilerRuntime and withEk; ll_sw alone also adds markDocumented.
      this.secondaryEntries
         .put(
            "ll_inv",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLINV_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLINVENTOR)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      this.secondaryEntries
         .put(
            "ll_proe",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLPROE_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLPROENGINEER)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      this.secondaryEntries
         .put(
            "ll_sw",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLSW_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLSOLIDWORKS)
               )
               .markPrimary()
               .markDocumented()
               .withCompilerRuntime()
               .withEk()
         );

      this.secondaryEntries
         .put(
            "ll_ac",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLAC_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLAUTOCAD)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );

      this.secondaryEntries
         .put(
            "ll_se",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLSE_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLSOLIDEDGE)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      this.secondaryEntries
         .put(
            "ll_creop",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLCREOP_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLCREOPARAMETRIC)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      this.secondaryEntries
         .put(
            "ll_revit",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.LLREVIT_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLREVIT)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
      // The only ll entry here without the runtime type; answers "ll_excel_win64" and similar,
      // since no primary key "ll_excel" exists.
      this.secondaryEntries
         .put(
            "ll_excel",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LLEXCEL_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLEXCEL)
               )
               .markPrimary()
               .markDocumented()
         );
      // Same ofNames pattern as mph_nockl, using the ll_simulink license's toString() plus "nockl"
      // or "ckl", with feature name "feature_llsimulink".
      this.secondaryEntries
         .put(
            "ll_simulink_nockl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LLSIMULINK_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.LLSIMULINK.toString(),
                     "nockl"
                  )
               )
               .markPrimary()
               .markDocumented()
               .withName("feature_llsimulink")
         );
      this.secondaryEntries
         .put(
            "ll_simulink_ckl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.LLSIMULINK_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.LLSIMULINK.toString(),
                     "ckl"
                  )
               )
               .markPrimary()
               .markDocumented()
               .withName("feature_llsimulink")
         );

      // The mph_ml group all use feature name "feature_ml"; the _rt variant adds the runtime type,
      // withCompilerRuntime and withEk, and the nockl/ckl variants use ofNames.
      this.secondaryEntries
         .put(
            "mph_ml",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MATLAB_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLMATLAB)
               )
               .markPrimary()
               .withName("feature_ml")
         );

      this.secondaryEntries
         .put(
            "mph_ml_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.MATLAB_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.LLMATLAB)
               )
               .markPrimary()
               .withName("feature_ml")
               .withCompilerRuntime()
               .withEk()
         );

      this.secondaryEntries
         .put(
            "mph_ml_nockl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MATLAB_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.LLMATLAB.toString(),
                     "nockl"
                  )
               )
               .markPrimary()
               .markDocumented()
               .withName("feature_ml")
         );

      this.secondaryEntries
         .put(
            "mph_ml_ckl",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MATLAB_ROOT
                  ),
                  LicenseRequirement.ofNames(
                     LicenseType.LLMATLAB.toString(),
                     "ckl"
                  )
               )
               .markPrimary()
               .markDocumented()
               .withName("feature_ml")
         );

      this.secondaryEntries
         .put(
            "optlab",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.OPTLAB_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.OPTIMIZATION)
               )
               .markPrimary()
         );

      // Same pattern as mph_rt: the runtime type plus the tool root, markPrimary,
      // withCompilerRuntime and withEk.
      this.secondaryEntries
         .put(
            "optlab_rt",
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.COMSOLRUNTIME,
                     InstallSetType.OPTLAB_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(LicenseType.OPTIMIZATION)
               )
               .markPrimary()
               .withCompilerRuntime()
               .withEk()
         );
   }

   // Prefixes the name with the DVD info value and "_" when one is set.
   private String localizeName(String base) {
      String path = this.dvdInfo.getPath();
      // Reads the path on each call. Example: with path "p" the base "fl_lic_doc" becomes
      // "p_fl_lic_doc"; with a null path the base is returned unchanged.
      return path == null ? base : new StringBuilder(path).append("_").append(base).toString();
   }

   /**
    * Adding a code to this list both creates its doc entry and makes isReserved report that code.
    */
   private void registerLocales() {
      this.registerLocale("zh_CN");
      this.registerLocale("ja_JP");
   }

   /**
    * For "ja_JP" this puts key "ja_JP_doc" holding MPH_ROOT under the main and server licenses,
    * with feature name "feature_fl_doc" and resource "ja_JP", then records "ja_JP" as reserved.
    * These keys skip localizeName, so unlike the other "_doc" keys they do not change with the
    * DvdInfo path.
    */
   private void registerLocale(String code) {
      this.primaryEntries
         .put(
            new StringBuilder(code).append("_doc").toString(),
            new InstallSetSource.InstallSetEntry(
                  installSetsOf(
                     InstallSetType.MPH_ROOT
                  ),
                  LicenseRequirement.ofEachLicense(
                     LicenseType.ZENTARIA,
                     LicenseType.COMSOLSERVER
                  )
               )
               .withName("feature_fl_doc")
               .withResource(code)
         );
      this.localeCodes.add(code);
   }

   @Override
   public boolean isReserved(String name) {
      // Checks bare codes, not the "_doc" keys: isReserved("zh_CN") is true,
      // isReserved("zh_CN_doc") is false, and null gives false since HashSet.contains accepts
      // null.
      return this.localeCodes.contains(name);
   }

   @Override
   public InstallSetSource.InstallSetEntry findEntry(String name) {
      // Exact name first in primary, then shared. A hit in either skips the suffix logic, so full
      // keys like "runtime_win64" never reach secondaryEntries.
      InstallSetSource.InstallSetEntry entry = this.primaryEntries.get(name);
      if (entry == null) {
         entry = this.sharedEntries.get(name);
      }

      // Names ending in a platform suffix fall back to the secondary entry of their base name.
      if (entry == null) {
         // Looks for the last underscore (character 95). A null name gets through both HashMap
         // lookups, which accept null, and then throws NullPointerException here.
         int lastUnderscore = name.lastIndexOf(95);
         if (lastUnderscore >= 0) {
            // Only the text after the last underscore counts: "ll_inv_win64" yields "win64", while
            // "fl_setup_runtime_maclnx" yields "maclnx", which is not in the list below.
            String suffix = name.substring(lastUnderscore + 1);
            // The suffix is checked once against the seven listed platform names, so
            // "x_win64_linux" looks up only "x_win64" and goes no deeper.
            if (
               FlStringUtil.contains(
                  new String[] {
                     "win64",
                     "glnxa64",
                     "glnxarm64",
                     "maci64",
                     "macarm64",
                     "macosx",
                     "linux"
                  },
                  suffix
               )
            ) {
               // The fallback reads only secondaryEntries, so "cluster_win64" returns the
               // secondary "cluster" even though a primary "cluster" exists, provided no map holds
               // the full suffixed name.
               String prefix = name.substring(0, lastUnderscore);
               entry = this.secondaryEntries.get(prefix);
            }
         }
      }

      // null when nothing matched, including suffixed names whose base is absent from
      // secondaryEntries and names without any underscore that miss both maps.
      return entry;
   }

   @Override
   public Set<String> getPrimaryNames() {
      // Returns the primary and shared keys including hidden entries, unlike getNames(false),
      // which filters hidden ones out.
      return this.collectNames(false);
   }

   private Set<String> collectNames(boolean includeSecondary) {
      // baseNames returns a new HashSet, so adding the secondary keys below never touches the
      // maps' own key views.
      Set<String> names = this.baseNames();
      if (includeSecondary) {
         names.addAll(this.secondaryEntries.keySet());
      }

      return names;
   }

   @Override
   public Set<String> getNames(boolean includeSecondary) {
      // A fresh set is built on each call from the three maps, skipping entries whose hidden field
      // is set; a key present in several maps, such as "cad_p", appears once. Iteration order has
      // no effect since the result is a HashSet.
      HashSet<String> names = new HashSet<>();
      this.primaryEntries
         .entrySet()
         .stream()
         .filter(entry -> !entry.getValue().hidden)
         .forEachOrdered(entry -> names.add(entry.getKey()));
      this.sharedEntries
         .entrySet()
         .stream()
         .filter(entry -> !entry.getValue().hidden)
         .forEachOrdered(entry -> names.add(entry.getKey()));
      // Secondary keys are base names without platform suffixes, so getNames(true) lists "ll_inv",
      // not the suffixed names that findEntry resolves to it.
      if (includeSecondary) {
         this.secondaryEntries
            .entrySet()
            .stream()
            .filter(entry -> !entry.getValue().hidden)
            .forEach(entry -> names.add(entry.getKey()));
      }

      return names;
   }

   private Set<String> baseNames() {
      Set<String> names = new HashSet<>();
      // No hidden filter here; getPrimaryNames and collectNames inherit that and list hidden keys
      // too.
      names.addAll(this.primaryEntries.keySet());
      names.addAll(this.sharedEntries.keySet());
      return names;
   }

   @Override
   public String[][] getLicenseGroups(String name) {
      // Unlike findEntry this looks up the exact name in all three maps and strips no suffix, so
      // "fl_jvm" is found here but not by findEntry.
      InstallSetSource.InstallSetEntry entry = this.primaryEntries.get(name);
      if (entry == null) {
         entry = this.sharedEntries.get(name);
      }

      if (entry == null) {
         entry = this.secondaryEntries.get(name);
      }

      if (entry == null) {
         return null;
      } else {
         // null means no entry has that exact name, while a hidden entry gives an empty array
         // instead of its requirement's groups.
         return entry.hidden
            ? new String[0][]
            : entry.requirement.getGroups();
      }
   }

   private static InstallSetSource.InstallSetTypes installSetsOf(
      InstallSetType... types
   ) {
      // Varargs wrapper over InstallSetTypes.of; a call passing an explicit InstallSetType[] (as
      // for fl_lic_doc) hands that array through, the same as listing the types.
      return InstallSetSource.InstallSetTypes.of(types);
   }

   // Combines the leading types with the given array, leading types first.
   private static InstallSetSource.InstallSetTypes toInstallSets(
      InstallSetType[] tail,
      InstallSetType... head
   ) {
      return InstallSetSource.InstallSetTypes.of(CollectionUtil.concat(head, tail));
   }

   private InstallSetBuilder specFor(
      String prefix,
      InstallSetType root,
      LicenseType license
   ) {
      // Wraps the single root in a one-element array and delegates, so one-root and multi-root
      // specs reach InstallSetBuilder the same way.
      return this.specWith(
            prefix,
            arrayOf(
               new InstallSetType[] {
                  root
               }
            ),
            license
         );
   }

   private InstallSetBuilder specWith(
      String prefix,
      InstallSetType[] roots,
      LicenseType license
   ) {
      // A new builder per call gets the current DvdInfo path and sharedEntries itself, not a copy,
      // so whatever it stores there shows up in findEntry, getLicenseGroups and the name getters.
      return new InstallSetBuilder(
         prefix,
         roots,
         license,
         this.dvdInfo.getPath(),
         this.sharedEntries
      );
   }

   private static InstallSetType[] arrayOf(InstallSetType... values) {
      // Returns the varargs array itself; given an existing array it returns that same array, so
      // arrayOf(new InstallSetType[] {...}) just passes it through.
      return values;
   }

   /**
    * Private, so instances come only from getInstance. dvdInfo must be assigned before
    * registerAll, because specWith and localizeName read it during registration and would
    * otherwise dereference a null field.
    */
   private InstallSetRegistry2(DvdInfo dvdInfo) {
      this.dvdInfo = dvdInfo;
      this.registerAll();
   }

   public static InstallSetRegistry2 getInstance(DvdInfo dvdInfo) {
      // The DvdInfo of the first call decides the registry; later calls return the existing
      // instance and ignore their argument. A null DvdInfo on that first call fails inside
      // registerAll at the first dvdInfo.getPath(), in specWith for the "acdc" spec.
      if (instance == null) {
         instance = new InstallSetRegistry2(dvdInfo);
      }

      return instance;
   }
}
