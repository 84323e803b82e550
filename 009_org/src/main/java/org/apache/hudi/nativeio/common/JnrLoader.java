/*
 * Loads the bundled hudi_native_rs library once per JVM and exposes it through get as a jnr-ffi
 * HoodieNativeLib binding. tryLoad chooses a classpath resource by CPU architecture and copies it
 * to a temp file. It loads that file for JNI, runs initNativeLibrary, then binds the interface to
 * the same file.
 */
package org.apache.hudi.nativeio.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import jnr.ffi.LibraryLoader;
import jnr.ffi.LibraryOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JnrLoader {
  private static final Logger LOG = LoggerFactory.getLogger(JnrLoader.class);
  private HoodieNativeLib hoodieNativeLib = null;
  private boolean hasLoaded = false;

  private static final JnrLoader INSTANCE = new JnrLoader();

  private static String LIB_PATH = null;

  public static native void initNativeLibrary();

  public static HoodieNativeLib get() {
    tryLoad();
    return INSTANCE.hoodieNativeLib;
  }

  /**
   * Synchronized, so concurrent first calls load the library only once.
   */
  public static synchronized void tryLoad() {
    if (INSTANCE.hasLoaded) {
      return;
    }
    String finalPath = LIB_PATH == null ? null : LIB_PATH;
    if (finalPath == null) {
      String libName = System.mapLibraryName("hudi_native_rs");
      try {
        String arch = System.getProperty("os.arch");
        String libPath;
        if (arch.equals("x86_64") || arch.equals("amd64")) {
          libPath = "/x86_64/" + libName;
        } else if (arch.equals("aarch64") || arch.equals("arm64")) {
          libPath = "/aarch_64/" + libName;
        } else {
          LOG.warn("Non-standard architecture: {}", arch);
          // Any other architecture is looked up under a folder named after it, for example
          // /ppc64le/libhudi_native_rs.so.
          libPath = "/" + arch + "/" + libName;
        }
        LOG.info("Detected architecture is {}. Trying to load native library", arch);

        URL url = JnrLoader.class.getResource(libPath);
        if (url == null) {
          throw new FileNotFoundException(libPath);
        }

        // Copy the bundled library to a temporary file so it can be loaded.
        URLConnection urlConnection = url.openConnection();
        if (urlConnection != null) {
          urlConnection.setUseCaches(false);
          try (InputStream is = urlConnection.getInputStream()) {
            if (is == null) {
              throw new FileNotFoundException(libName);
            }

            // System.load and jnr-ffi need a file path, not a jar resource, and the copy is
            // deleted at JVM exit.
            File temp = File.createTempFile(libName + "_", ".tmp", new File(System.getProperty("java.io.tmpdir")));
            temp.deleteOnExit();
            Files.copy(is, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            finalPath = temp.getAbsolutePath();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure here is rethrown as IllegalStateException, and hasLoaded stays false, so a
        // later call tries again.
        throw new IllegalStateException("error loading native libraries: " + e);
      }
    }

    // initNativeLibrary is a JNI method from this library, so System.load must come first.
    System.load(finalPath);
    initNativeLibrary();

    Map<LibraryOption, Object> libraryOptions = new HashMap<LibraryOption, Object>();
    // LoadNow resolves all symbols at once, so a missing function fails here rather than at its
    // first call.
    libraryOptions.put(LibraryOption.LoadNow, true);
    INSTANCE.hoodieNativeLib = LibraryLoader.loadLibrary(HoodieNativeLib.class, libraryOptions, finalPath);
    LOG.info("Native library loaded");
    INSTANCE.hasLoaded = true;
  }

}
