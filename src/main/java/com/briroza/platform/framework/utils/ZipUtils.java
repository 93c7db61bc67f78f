package com.briroza.platform.framework.utils;

import net.lingala.zip4j.ZipFile;

import java.io.File;

public class ZipUtils {

    /**
     * Password of the zips sent by the server.
     */
    public static final String ZIP_PASSWORD = "eop_zip_pass";

    /**
     * Extracts every entry of the password-protected zip into destDir.
     */
    public static void upZipFileWithPass(File zip, String destDir) throws Exception {
        ZipFile zipFile = new ZipFile(zip, ZIP_PASSWORD.toCharArray());
        zipFile.extractAll(destDir);
    }
}
