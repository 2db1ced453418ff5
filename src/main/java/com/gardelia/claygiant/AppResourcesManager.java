package com.gardelia.claygiant;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clase para copiar recursos de los assets a almacenamiento interno.<br><br>
 *
 * Una vez copiados todos los recursos se crea un fichero de marca con la versión de recursos
 * copiada.
 */
public class AppResourcesManager  {
    /**
     * Stored as text in the flag file. Raising it makes isResourcesUpdated return false on devices
     * with an older copy, so every resource is copied again.
     */
    private final static int RESOURCES_VERSION = 3; // Versión de recursos requerida
    /**
     * Written only after every pair has been copied, so an interrupted copy is never taken as
     * complete.
     */
    private final static String flagFilename = "rescpy.ok";
    /**
     * The copy thread clears taskRunning on every exit path. cancelRequested is checked only
     * between files.
     */
    private static volatile boolean taskRunning = false, cancelRequested = false;
    private final static String topSrcDir = "", topDstDir = "";
    // Pares (origen en assets, nombre destino); destino vacío = mismo nombre que el origen
    private final static String[] resources = { "scn01kps.yml.gz.png", "scn01kps.yml.gz",
            "scn01img01.png", "",
            "scn01ani01.png", "", "scn02kps.yml.gz.png", "scn02kps.yml.gz", "scn03kps.yml.gz.png",
            "scn03kps.yml.gz", "scn03ani01.png", "", "scn03ani02.png", "", "scn04kps.yml.gz.png",
            "scn04kps.yml.gz", "scn04img01.png", "", "scn05kps.yml.gz.png", "scn05kps.yml.gz",
            "scn05img01.png", "", "scn05ani01.png", "", "scn06kps.yml.gz.png", "scn06kps.yml.gz",
            "scn06img01.png", "", "scn06img02.png", "", "scn07kps.yml.gz.png", "scn07kps.yml.gz",
            "scn07img01.png", "", "scn07ani01.png", "", "scn08kps.yml.gz.png", "scn08kps.yml.gz",
            "scn08img01.png", "", "scn08img02.png", "", "scn08img03.png", "", "scn08img04.png",
            "", "scn08ani01.png", "", "scn08ani02.png", "", "scn09kps.yml.gz.png",
            "scn09kps.yml.gz", "scn09img01.png", "", "scn09img02.png", "", "scn10kps.yml.gz.png",
            "scn10kps.yml.gz", "scn10img01.png", "", "scn11akps.yml.gz.png", "scn11akps.yml.gz",
            "scn11aimg01.png", "", "scn11aani01.png", "", "scn11bkps.yml.gz.png",
            "scn11bkps.yml.gz", "scn11bimg01.png", "", "scn11bani01.png", "", "scn11bspl.png", "",
            "scn12kps.yml.gz.png", "scn12kps.yml.gz", "scn12img01.png", "", "scn12img02.png", "",
            "scn12img03.png", "", "scn12img04.png", "", "scn13kps.yml.gz.png", "scn13kps.yml.gz",
            "scn13img01.png", "", "scn13img02.png", "", "scn13ani01.png", "", "scn13ani02.png", "",
            "scn13ani03.png", "", "scn14kps.yml.gz.png", "scn14kps.yml.gz", "scn14img01.png", "",
            "scn14ani01.png", "", "scn15kps.yml.gz.png", "scn15kps.yml.gz", "scn15img01.png", "",
            "scn15ani01.png", "", "scn16kps.yml.gz.png", "scn16kps.yml.gz", "scn16img01.png", "",
            "scn16img02.png", "", "scn17kps.yml.gz.png", "scn17kps.yml.gz", "scn17ani01.png", "",
            "scn17img01.png", "", "scn17img02.png", "", "scn17img03.png", "", "scn17img04.png", "",
            "scn18kps.yml.gz.png", "scn18kps.yml.gz", "scn18img01.png", "", "scn18img02.png", ""
    };


    /**
     * Interfaz para ser notificado de la ejecución de la tarea de copia de recursos. Los métodos
     * se ejecutan en el thread de la tarea.
     */
    public interface ResourceCopyCallback {
        /**
         * Result codes passed to finished(). ex is non-null only with ERROR.
         */
        public final static int SUCCESS = 0, ERROR = 1, CANCELED = 2;
        public void progress(int progress);
        public void finished(int result, Exception ex);
    }


    /**
     * Tarea para copiar los recursos a almacenamiento interno.
     */
    private static class CopyThread extends Thread {
        private Context context = null; // for getAssets and getFileDir
        private ResourceCopyCallback callback = null;

        /**
         * context must be non-null, because run() calls getAssets() on it first.
         */
        public CopyThread(Context context, ResourceCopyCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void run() {
            AssetManager assets = context.getAssets();
            File dstAppDir = context.getFilesDir();
            OutputStream fdst = null;
            InputStream fsrc = null;

            // Nota: para controlar rápidamente que se cancele la copia, se pone
            // el flag pero solo se puede comprobar antes de copiar cada archivo

            try {
                int reslen = resources.length;
                // Entries are read in pairs (source, destination), so the array length must be
                // even or resources[i+1] goes past the end.
                for (int i = 0; i < reslen; i = i + 2) {
                    // Primero ver si se pide parar la copia
                    if (cancelRequested) {
                        // A cancel keeps the files already copied but writes no new flag, so the
                        // next check copies everything again.
                        if (callback != null)
                            callback.finished(ResourceCopyCallback.CANCELED, null);
                        taskRunning = false;
                        return;
                    }

                    try {
                        fsrc = assets.open(topSrcDir + resources[i]);
                    } catch (IOException ex) {
                        String errToLog = "Failed to copy file " + resources[i];
                        if (callback != null)
                            callback.finished(ResourceCopyCallback.ERROR, new Exception(errToLog, ex));
                        taskRunning = false;
                        return;
                    }
                    String dstName;
                    // An empty destination keeps the asset name. The ".yml.gz.png" assets are
                    // stored without the ".png".
                    if (resources[i+1].isEmpty()) {
                        dstName = topDstDir + resources[i];
                    }
                    else {
                        dstName = topDstDir + resources[i+1];
                    }
                    // Relative to the app's private files directory. An existing file is replaced.
                    File dstFile = new File(dstAppDir, dstName);
                    try {
                        fdst = new FileOutputStream(dstFile);
                    }
                    catch (IOException ex) {
                        String errToLog = "Failed to copy file " + resources[i];
                        if (callback != null)
                            callback.finished(ResourceCopyCallback.ERROR, new Exception(errToLog, ex));
                        taskRunning = false;
                        return; // Error creating file, return out of this func
                    }

                    try {
                        Log.d("CopyAssets", "Copying file " + resources[i] + " to " + dstFile.getAbsolutePath());
                        // Progress is the share of pairs done. With 132 entries the first pair
                        // gives (0+2)*100/132 = 1 and the last (i=130) gives 100.
                        copyFile(fsrc, fdst);
                        // Al ser solo un copiar el progreso del archivo está el 100% cuando se llega aquí
                        if (callback != null)
                            callback.progress(((i+2) * 100) / reslen);
                    } catch(IOException ex) {
                        String errToLog = "Failed to copy file " + resources[i];
                        if (callback != null)
                            callback.finished(ResourceCopyCallback.ERROR, new Exception(errToLog, ex));
                        taskRunning = false;
                        return; // return out of this func
                    }

                    // No olvidar cerrar el recurso que se copió para no pillar un leak
                    if (fsrc != null) {
                        try {
                            fsrc.close();
                        }
                        catch (IOException ex) { }
                    }
                    if (fdst != null) {
                        try {
                            fdst.close();
                        }
                        catch (IOException ex) { }
                    }
                }

                // Todas las copias OK; se pone el flag y se termina
                try {
                    // The version is written as decimal text, which getResourcesVersion parses
                    // from the first line.
                    fsrc = new ByteArrayInputStream(Integer.toString(RESOURCES_VERSION).getBytes());
                    File flag = new File(dstAppDir, flagFilename);
                    fdst = new FileOutputStream(flag);
                    copyFile(fsrc, fdst);
                } catch (IOException ex) {
                    if (callback != null)
                        callback.finished(ResourceCopyCallback.ERROR, new Exception("Failed to create flag file " + flagFilename, ex));
                    taskRunning = false;
                    return;
                } finally {
                    if (fsrc != null)
                        try
                        {
                            fsrc.close();
                        }
                        catch (IOException ex) { }
                    if (fdst != null)
                        try
                        {
                            fdst.close();
                        }
                        catch (IOException ex) { }
                }
                // SUCCESS is reported only after the flag file is written.
                if (callback != null)
                    callback.finished(ResourceCopyCallback.SUCCESS, null);
                taskRunning = false;
            } finally {
                // Closes whatever streams an early return left open.
                if (fsrc != null) {
                    try {
                        fsrc.close();
                    } catch (IOException ex) { }
                }

                if (fdst != null) {
                    try {
                        fdst.close();
                    } catch (IOException ex) { }
                }
            }
        }

        /**
         * Copies in 1024-byte chunks until end of stream. Neither stream is closed here; callers
         * close them.
         */
        private void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }


    //region Funciones o métodos públicos
    /**
     * Devuelve true si los recursos están copiados a almacenamiento interno y la versión
     * copiada es la requerida.
     */
    public static boolean isResourcesUpdated(Context context) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");

        File flagFile = new File(context.getFilesDir(), flagFilename);
        if (!flagFile.exists())
            return false;

        // null means the flag could not be read or parsed, which counts as not updated.
        Integer version = getResourcesVersion(flagFile);

        if (version == null || version != RESOURCES_VERSION)
            return false;

        return true;
    }


    private static Integer getResourcesVersion(File flagFile) {
        // Leer el número de versión de la primera línea del fichero (es un fichero de texto)
        try {
            BufferedReader in = new BufferedReader(new FileReader(flagFile));
            String line = in.readLine();
            in.close();
            // readLine gives null on an empty file, and parseInt(null) throws
            // NumberFormatException, so an empty flag yields null.
            return Integer.parseInt(line);
        }
        catch (IOException ex) {
            return null;
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }


    /**
     * synchronized so two callers cannot both see taskRunning false and start two threads. Returns
     * false while a copy runs, and that call's callback is never invoked.
     */
    public static synchronized boolean initAsyncTask(Context context, ResourceCopyCallback callback) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");

        if (taskRunning)
            return false;

        CopyThread task = new CopyThread(context, callback);

        taskRunning = true;
        // Clears a cancel left over from the previous run so the new one is not stopped at once.
        cancelRequested = false;
        task.start();
        return true;
    }

    /**
     * Takes effect only before the next file starts, because the file in progress is finished
     * first. Does nothing when no task is running.
     */
    public static void cancelTask() {
        if (!taskRunning || cancelRequested)
            return;
        cancelRequested = true;
    }
    //endregion
}
