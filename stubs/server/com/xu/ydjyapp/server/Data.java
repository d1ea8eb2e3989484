// Part of the stand-in for the app's HTTP server (the real one can't be had): reads its data files,
// stubs/server/data/<area>.json, one file per area. Routes load their file once when they register and then
// keep (and change) the data in memory.
package com.xu.ydjyapp.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Data {

    private Data() { }

    /** The project folder: the nearest folder at or above the working directory that holds stubs/server/data. */
    static File projectDir() {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            if (new File(dir, "stubs/server/data").isDirectory()) {
                return dir;
            }
        }
        throw new IllegalStateException("stubs/server/data not found above " + System.getProperty("user.dir"));
    }

    static JSONObject object(String fileName) {
        return (JSONObject) load(fileName);
    }

    static JSONArray array(String fileName) {
        return (JSONArray) load(fileName);
    }

    // keeps the key order of the file, so replies list fields as the file does
    private static Object load(String fileName) {
        File f = new File(projectDir(), "stubs/server/data/" + fileName);
        try {
            return JSON.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
