package com.gardelia.claygiant;

import android.content.Context;
import android.os.AsyncTask;

import static com.gardelia.claygiant.ArAppConfigurationStatus.*;

public class AppSetupLoader extends AsyncTask<Void, ArAppConfigurationLoadReport, ArAppConfigurationLoadReport> {
    /**
     * Static so that nativeProgressCallback, called from native code, can reach the latest loader.
     * It must be set before the native load starts.
     */
    private static AppSetupLoader thisInstance = null;
    private static String TAG = "AppSetupLoader";
    private AppResourcesManager.ResourceCopyCallback resCallback;
    /**
     * resourcesRunning is cleared by copyResourcesFinised to end the wait loop. fileCopied selects how
     * native progress is scaled.
     */
    private volatile boolean mustContinue = true, resourcesRunning = false, fileCopied = false;
    private AppSetupCallback callback = null;
    private Context context = null;


    /**
     * Interfaz para notificar de cambios en el proceso de inicialización.<br><br>
     *
     * Una tarea cancelada se indica llamando a finished() con CANCELED y 100%.
     */
    public interface AppSetupCallback {
        public void progress(ArAppConfigurationLoadReport report);
        public void finished(ArAppConfigurationLoadReport report);
    }


    /**
     * Tarea para inicializar y preparar la aplicación.<br><br>
     *
     * Esta tarea copia los recursos a almacenamiento interno si no están ya actualizados, con
     * el objeto AppResourcesManager.<br>
     * Una vez que termina de copiar, se llama a la función de carga de los recursos AR en el
     * código nativo.
     */
    public AppSetupLoader(Context context, AppSetupCallback callback) {
        if (context == null || callback == null)
            throw new IllegalArgumentException("AppSetupLoader: Debe proporcionarse context y callback");

        this.context = context;
        this.callback = callback;
        thisInstance = this;
    }


    protected ArAppConfigurationLoadReport doInBackground(Void... values) {
        // Indicar que empezamos
        publishProgress(new ArAppConfigurationLoadReport(LOADING, 20));

        fileCopied = false;
        if (!AppResourcesManager.isResourcesUpdated(context)) {
            fileCopied = true;
            resCallback = new AppResourcesManager.ResourceCopyCallback() {
                @Override
                public void progress(int progress) {
                    copyResourcesProgress(progress);
                }

                @Override
                public void finished(int result, Exception ex) {
                    copyResourcesFinised(result);
                }
            };

            resourcesRunning = true;
            // A copy that is already running refuses this one, which then counts as failed.
            if (!AppResourcesManager.initAsyncTask(context, resCallback))
                copyResourcesFinised(AppResourcesManager.ResourceCopyCallback.ERROR);
            // Polls every 100 ms. The loop ends when the copy thread calls finished(), whatever
            // the result, or at once when the copy was refused.
            while (true) {
                try {
                    Thread.sleep(100); // Esperar a que termine el otro thread
                } catch (InterruptedException ex) {
                }
                if (!resourcesRunning)
                    break;
            }
            // mustContinue is true only for SUCCESS, so a canceled copy also ends here as
            // RESOURCES_ERROR.
            if (!mustContinue)
                return new ArAppConfigurationLoadReport(RESOURCES_ERROR, 100);
        }

        // Comprobar si se ha pedido cancelar
        if (isCancelled())
            return new ArAppConfigurationLoadReport(CANCELED, 100);

        // Preparar el path del ficheros de configuración y llamar a la función nativa
        System.loadLibrary("Claygiant");
        String filesDir = context.getFilesDir().getAbsolutePath();
        // Blocks until the native load ends. Native code reports progress through
        // nativeProgressCallback.
        nativeLoadScenebook(filesDir);

        // Consultar el estado de la carga nativa
        int status = nativeGetConfigStatus();
        // 1 means canceled, 2 means error, and any other value counts as success.
        if (status == 1)
            return new ArAppConfigurationLoadReport(CANCELED, 100);
        else if (status == 2)
            return new ArAppConfigurationLoadReport(ARAPP_ERROR, 100);
        else
            return new ArAppConfigurationLoadReport(SUCCESS, 100);
    }
    private void copyResourcesFinised(int result) {
        mustContinue = false;
        if (result == AppResourcesManager.ResourceCopyCallback.SUCCESS)
            mustContinue = true;
        resourcesRunning = false;
    }

    private void copyResourcesProgress(int progress) {
        // A cancel of this task reaches the copy thread only through progress calls, that is,
        // after a file finishes.
        if (isCancelled()) {
            AppResourcesManager.cancelTask();
            return;
        }
        // La copia de recursos ocupa del 20% al 60% del total
        progress = ((progress * 40) / 100) + 20;
        publishProgress(new ArAppConfigurationLoadReport(LOADING, progress));
    }

    // El código nativo llama a este método para avisar del avance de la carga
    public static void nativeProgressCallback(int progress) {
        // Comprobamos si el objeto ha sido cancelado
        if (thisInstance.isCancelled()) {
            // Stops the native load; no progress is published after a cancel.
            nativeCancelLoadScenebook();
            return;
        }

        // La carga nativa ocupa del 60% al 100% si se han copiado recursos,
        // o del 20% al 100% si no se ha copiado nada
        progress = ((progress * 40) / 100);

        // Native 50% gives 20, which becomes 80 after a copy, or 20*2 + 20 = 60 without one.
        // Native 100% gives 100 in both cases.
        if (thisInstance.fileCopied) {
            progress = progress + 60;
        } else {
            progress = progress * 2 + 20;
        }

        thisInstance.publishProgress(new ArAppConfigurationLoadReport(LOADING, progress));
    }


    /**
     * onPreExecute, onProgressUpdate, onPostExecute and onCancelled run on the UI thread, so
     * callback runs there.
     */
    protected void onPreExecute() {
        super.onPreExecute();
        callback.progress(new ArAppConfigurationLoadReport(LOADING, 0));
    }


    protected void onPostExecute(ArAppConfigurationLoadReport status) {
        super.onPostExecute(status);
        callback.finished(status);
    }


    protected void onProgressUpdate(ArAppConfigurationLoadReport... progress) {
        super.onProgressUpdate(progress);
        for (ArAppConfigurationLoadReport report : progress) {
            callback.progress(report);
        }
    }


    // Notificar la cancelación de la tarea
    protected void onCancelled() {
        // After a cancel, AsyncTask skips onPostExecute, so finished() is called once either way.
        super.onCancelled();
        callback.finished(new ArAppConfigurationLoadReport(CANCELED, 100));
    }

    public static native void nativeLoadScenebook(String filesDir);
    public static native int  nativeGetConfigStatus();
    public static native void nativeCancelLoadScenebook();
}
