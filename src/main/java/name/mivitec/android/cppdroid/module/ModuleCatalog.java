/*
 * Defines the fixed set of bundled toolchain modules and builds everything the installer needs
 * from it: the module ids, the install and update jobs, and the module descriptors. The
 * descriptors are libraries, a toolchain, a smart engine and a tool, each with relative bin, link,
 * include and toolchain library paths. The shared ids tie these together, so a task from
 * createInstallTasks and a descriptor from createModuleList refer to the same module. Paths that
 * depend on the CPU are chosen at call time through isArmAbi, which picks the ARM or the i686
 * layout. The descriptor factories are reused by createUpdateJob, so removal sees the same paths
 * as the module list.
 */
package name.mivitec.android.cppdroid.module;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;

/**
 * Available modules
 */
public class ModuleCatalog {
    /**
     * Id with only a name; its version and third value are null, unlike the versioned cppcheckId
     * below.
     */
    public static final ModuleId cppcheckNoVersionId = new ModuleId("cppcheck", null, null);

    /**
     * Versioned ids of the bundled modules. Each raw resource used in createInstallTasks is named
     * after its id's name, version and third value, e.g. gccId matches gcc_4_8_2.
     */
    public static final ModuleId binutilsId = new ModuleId("binutils-compact", "2.23", 1);
    public static final ModuleId cloogId = new ModuleId("libcloog", "0.18.0", 1);
    public static final ModuleId gccDevId = new ModuleId("libgcc-compact-dev", "4.8", 1);
    public static final ModuleId gmpId = new ModuleId("libgmp", "5.0.5", 1);
    public static final ModuleId islId = new ModuleId("libisl", "0.11.1", 1);
    public static final ModuleId mpcId = new ModuleId("libmpc", "1.0.1", 1);
    public static final ModuleId mpfrId = new ModuleId("libmpfr", "3.1.1", 1);
    public static final ModuleId stdcppDevId = new ModuleId("libstdc++-compact-dev", "4.8", 1);
    public static final ModuleId sysrootId = new ModuleId("ndk-sysroot-16", "r9c", 1);
    public static final ModuleId clangId = new ModuleId("libclang", "3.4", 3);
    public static final ModuleId gccId = new ModuleId("gcc", "4.8", 2);
    public static final ModuleId cppcheckId = new ModuleId("cppcheck", "1.64", 1);

    /**
     * Wraps three jobs in a ModuleJobList in this order: the resource installs from
     * createInstallTasks, then a job for modules of class Demo, then one for class Tutorial.
     * Unlike createUpdateJob, no repository is set on the first job.
     */
    public static IModuleJob createInstallJob()
    {
        ModuleJob job = new ModuleJob();
        job.setTasks(createInstallTasks());

        InstallModulesByModuleClassJob demoJob = new InstallModulesByModuleClassJob(Demo.class);
        InstallModulesByModuleClassJob tutorialJob = new InstallModulesByModuleClassJob(Tutorial.class);

        return new ModuleJobList(new IModuleJob[]{job, demoJob, tutorialJob});
    }

    /**
     * Returns a new list of twelve INSTALL_FROM_RESOURCES tasks, one per versioned id, each paired
     * with the raw resource holding that module. The order differs from createModuleList; for
     * example, gmp and isl come before cloog here.
     */
    public static List<ModuleTask> createInstallTasks()
    {
        List<ModuleTask> tasks = new ArrayList<ModuleTask>();
        tasks.add(new ModuleTask(binutilsId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.binutils_compact_2_23_1)));
        tasks.add(new ModuleTask(gmpId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libgmp_5_0_5_1)));
        tasks.add(new ModuleTask(islId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libisl_0_11_1_1)));
        tasks.add(new ModuleTask(cloogId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libcloog_0_18_0_1)));
        tasks.add(new ModuleTask(gccDevId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libgcc_compact_dev_4_8_1)));
        tasks.add(new ModuleTask(mpfrId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libmpfr_3_1_1_1)));
        tasks.add(new ModuleTask(mpcId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libmpc_1_0_1_1)));
        tasks.add(new ModuleTask(stdcppDevId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libstdcpp_compact_dev_4_8_1)));
        tasks.add(new ModuleTask(sysrootId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.ndk_sysroot_16_r9c_1)));
        tasks.add(new ModuleTask(gccId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.gcc_4_8_2)));
        tasks.add(new ModuleTask(clangId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.libclang_3_4_3)));
        tasks.add(new ModuleTask(cppcheckId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.cppcheck_1_64_1)));
        return tasks;
    }

    /**
     * Kept separate so that createModuleList and the REMOVE task in createUpdateJob describe
     * binutils with the same paths: bin for binaries and lib for both link and toolchain
     * libraries.
     */
    protected static Library createBinutilsLibrary()
    {
        Library binutilsLibrary = new Library();
        binutilsLibrary.setId(binutilsId);
        binutilsLibrary.setBinPaths(Arrays.asList("bin"));
        binutilsLibrary.setLinkPaths(Arrays.asList("lib"));
        binutilsLibrary.setToolchainLibraryPaths(Arrays.asList("lib"));
        return binutilsLibrary;
    }

    /**
     * Builds a fresh descriptor for each of the twelve versioned ids and returns them in one list.
     * Cloog, gmp, isl, mpc and mpfr get only a toolchain library path, and the clang engine gets
     * only its id.
     */
    public static List<Module> createModuleList()
    {
        List<Module> moduleList = new ArrayList<Module>();

        Library binutilsLib = createBinutilsLibrary();

        moduleList.add(binutilsLib);

        Library cloogLib = new Library();
        cloogLib.setId(cloogId);
        cloogLib.setToolchainLibraryPaths(Arrays.asList("lib"));
        moduleList.add(cloogLib);

        Library gccDevLib = new Library();
        gccDevLib.setId(gccDevId);
        // The gcc runtime link directory depends on the ABI; an ARM device gets
        // lib/gcc/arm-linux-androideabi/4.8, any other device the i686-linux-android one.
        gccDevLib.setLinkPaths(isArmAbi()
                ? Arrays.asList("lib/gcc/arm-linux-androideabi/4.8")
                : Arrays.asList("lib/gcc/i686-linux-android/4.8"));
        moduleList.add(gccDevLib);

        Library gmpLib = new Library();
        gmpLib.setId(gmpId);
        gmpLib.setToolchainLibraryPaths(Arrays.asList("lib"));
        moduleList.add(gmpLib);

        Library islLib = new Library();
        islLib.setId(islId);
        islLib.setToolchainLibraryPaths(Arrays.asList("lib"));
        moduleList.add(islLib);

        Library mpcLib = new Library();
        mpcLib.setId(mpcId);
        mpcLib.setToolchainLibraryPaths(Arrays.asList("lib"));
        moduleList.add(mpcLib);

        Library mpfrLib = new Library();
        mpfrLib.setId(mpfrId);
        mpfrLib.setToolchainLibraryPaths(Arrays.asList("lib"));
        moduleList.add(mpfrLib);

        Library stdcppDevLib = new Library();
        stdcppDevLib.setId(stdcppDevId);
        // Two include directories per ABI: the common C++ headers, and the ABI-specific
        // subdirectory beneath them.
        stdcppDevLib.setIncludePaths(isArmAbi()?
                Arrays.asList("arm-linux-androideabi/include/c++/4.8", "arm-linux-androideabi/include/c++/4.8/arm-linux-androideabi") :
                Arrays.asList("i686-linux-android/include/c++/4.8", "i686-linux-android/include/c++/4.8/i686-linux-android"));
        stdcppDevLib.setLinkPaths(isArmAbi() ?
                Arrays.asList("arm-linux-androideabi/lib") :
                Arrays.asList("i686-linux-android/lib"));
        moduleList.add(stdcppDevLib);

        Library sysrootLib = createSysrootLibrary();
        moduleList.add(sysrootLib);

        Toolchain toolchain = createToolchain();
        moduleList.add(toolchain);

        SmartEngine clangEngine = new SmartEngine();
        clangEngine.setId(clangId);
        moduleList.add(clangEngine);

        moduleList.add(createCppcheckTool());

        return moduleList;
    }

    /**
     * Shared with createUpdateJob, so the removed cppcheck has the same single bin path as the
     * listed one.
     */
    public static Tool createCppcheckTool()
    {
        Tool tool = new Tool();
        tool.setId(cppcheckId);
        tool.setBinPaths(Arrays.asList("bin"));
        return tool;
    }

    /**
     * True when Build.CPU_ABI starts with "arm" in any letter case, e.g. armeabi-v7a. Every other
     * ABI, not only x86, falls through to the i686 paths throughout this class.
     */
    private static boolean isArmAbi()
    {
        return Build.CPU_ABI.toLowerCase().startsWith("arm");
    }

    /**
     * Both the header directory and the toolchain library directory sit under the ABI triple
     * folder, e.g. i686-linux-android/include on a non-ARM device.
     */
    public static Library createSysrootLibrary()
    {
        Library sysrootLib = new Library();
        sysrootLib.setId(sysrootId);
        sysrootLib.setIncludePaths(isArmAbi()
                ? Arrays.asList("arm-linux-androideabi/include")
                : Arrays.asList("i686-linux-android/include"));
        sysrootLib.setToolchainLibraryPaths(isArmAbi()
                ? Arrays.asList("arm-linux-androideabi/lib")
                : Arrays.asList("i686-linux-android/lib"));

        return sysrootLib;
    }

    /**
     * The linker is the C++ driver g++-4.8, while the C compiler and the s compiler are gcc-4.8.
     * The bin and lib paths and an ABI-specific gcc include directory complete the toolchain.
     */
    public static Toolchain createToolchain()
    {
        Toolchain toolchain = new Toolchain();
        toolchain.setId(gccId);
        toolchain.setcCompiler("gcc-4.8");
        toolchain.setCppCompiler("g++-4.8");
        toolchain.setLinker("g++-4.8");
        toolchain.setsCompiler("gcc-4.8");
        toolchain.setBinPaths(Arrays.asList("bin"));
        toolchain.setLinkPaths(Arrays.asList("lib"));
        toolchain.setIncludePaths(isArmAbi()
                ? Arrays.asList("lib/gcc/arm-linux-androideabi/4.8/include")
                : Arrays.asList("lib/gcc/i686-linux-android/4.8/include"));

        return toolchain;
    }

    /**
     * Reinstalls binutils, gcc and cppcheck. For each one, a REMOVE task carrying a descriptor
     * from the shared factory comes directly before an INSTALL_FROM_RESOURCES task that uses the
     * same resource as createInstallTasks. The job is bound to the repository that App holds when
     * the job is built.
     */
    public static IModuleJob createUpdateJob() {
        ModuleJob job = new ModuleJob();
        job.setRepository(App.getInstance().getRepository());

        List<ModuleTask> tasks = new ArrayList<ModuleTask>();

        // binutils
        ModuleTask task = new ModuleTask(binutilsId, ModuleAction.REMOVE);
        // The remove task gets a full descriptor, not just the id, so the task carries the
        // module's paths.
        task.setModule(createBinutilsLibrary());
        tasks.add(task);
        tasks.add(new ModuleTask(binutilsId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.binutils_compact_2_23_1)));


        // gcc
        task = new ModuleTask(gccId, ModuleAction.REMOVE);
        task.setModule(createToolchain());
        tasks.add(task);
        tasks.add(new ModuleTask(gccId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.gcc_4_8_2)));

        // cppcheck
        task = new ModuleTask(cppcheckId, ModuleAction.REMOVE);
        task.setModule(createCppcheckTool());
        tasks.add(task);
        tasks.add(new ModuleTask(cppcheckId, ModuleAction.INSTALL_FROM_RESOURCES, new InstallFromResourcePayload(R.raw.cppcheck_1_64_1)));

        job.setTasks(tasks);
        return job;
    }
}
