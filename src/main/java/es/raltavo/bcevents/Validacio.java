/*
 * Sends the first scanned code to a REST endpoint and turns the JSON reply into a
 * ResultatChecking. doInBackground runs off the UI thread. It builds a body with a "code" field,
 * sets a process-wide default Authenticator and POSTs the body with an API key header. It then
 * reads the whole reply and maps its "error" field to a state and message. Failures inside the
 * request block end up as the message with the state left at 0. The caller's onPostExecute
 * receives the same object.
 */
package es.raltavo.bcevents;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe asíncrona que realitza la validació del codi de barres via API REST.
 */
class Validacio extends AsyncTask {
    /**
     * Builds the message text before it is stored in rc.
     */
    private String txtRetorn= "";
    private ResultatChecking rc;

    /**
     * A system property can override the endpoint; otherwise the default is used.
     */
    static final String ENTRYPOINT=System.getProperty("bcevents.entrypoint", "https://ticketevents.example/api/user/assist");

    static final String XAPIKEY="YOUR_API_KEY";

    /**
     * Constructor per defecte.
     */
    public Validacio(){
        rc=new ResultatChecking();
    }

    @Override
    protected ResultatChecking doInBackground(Object[] params) {
        // AsyncTask is used raw, so this cast is unchecked and relies on the caller passing a
        // SparseArray of barcodes first.
        SparseArray<Barcode> bc=(SparseArray<Barcode>)params[0];
        JSONObject qrCode=new JSONObject();
        try{
            qrCode.put("code", bc.valueAt(0).displayValue);
        }catch(JSONException e){
            e.printStackTrace();
        }

        // Authenticator.setDefault is process-wide and is replaced on every run; the connection
        // consults it when the server asks for HTTP authentication.
        Authenticator.setDefault (new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("admin","YOUR_PASSWORD".toCharArray());
            }
        });

        HttpURLConnection cnx=null;
        try {
            URL url=new URL(Validacio.ENTRYPOINT);
            cnx=(HttpURLConnection) url.openConnection();
            cnx.setRequestMethod("POST");
            cnx.setRequestProperty("X-API-KEY",Validacio.XAPIKEY);
            // Output must be enabled before getOutputStream, or no body can be sent.
            cnx.setDoOutput(true);
            cnx.setDoInput(true);
            cnx.setRequestProperty("Content-Type", "application/json");
            cnx.setRequestProperty("Accept", "application/json");

            OutputStream os=cnx.getOutputStream();
            os.write(qrCode.toString().getBytes("UTF-8"));
            os.flush();

            // Waits for the server's status line before any of the reply is read.
            int codiResposta=cnx.getResponseCode();
            // A non-2xx code such as 401 throws here and is caught below, so the message becomes
            // "Falta: HTTP error code : 401" with state 0.
            if ((codiResposta<200)||(codiResposta>=300)) {
                throw new RuntimeException("Falta: HTTP error code : " + codiResposta);
            }

            BufferedReader br=new BufferedReader(new InputStreamReader(cnx.getInputStream()));
            String liniaResposta;
            String tJson="";

            while ((liniaResposta=br.readLine())!=null) {
                // readLine strips line breaks, which JSON treats as whitespace, so joining the
                // lines keeps the document valid.
                tJson+=liniaResposta;
            }

            JSONObject resposta=new JSONObject(tJson);

            Log.d("RESPOSTA",resposta.toString());

            // Estat 1: entrada vàlida; estat 2: ja ha entrat.
            if (resposta.has("error")) {
                // A JSON null (or the string "null") prints as "null". A reply without an "error"
                // key leaves rc untouched, with null text and state 0.
                if (resposta.get("error").toString().equals("null")) {
                    rc.setEstat(1);
                    txtRetorn ="Válida para " + resposta.get("name").toString()+ " " + resposta.get("surname").toString();
                    // The full quantity is appended, e.g. a quantity of 3 adds " y 3
                    // acompañante(s)".
                    if (resposta.getInt("quantity")>1) {txtRetorn+=" y " + resposta.getInt("quantity") + " acompañante(s)";}
                    rc.setTextual(txtRetorn);
                } else if (resposta.get("error").toString().equals("dentro")) {
                    rc.setEstat(2);
                    txtRetorn = resposta.get("name").toString() + " " + resposta.get("surname").toString();
                    if (resposta.getInt("quantity")>1) {txtRetorn+=" y su(s) acompañante(s) ya han entrado.";}else{txtRetorn+=" ya ha entrado.";}
                    rc.setTextual(txtRetorn);
                } else {rc.setTextual(resposta.get("error").toString());}
            }
        }catch (MalformedURLException ex){
            // MalformedURLException is an IOException, so it is handled the same way as the
            // broader catch below.
            rc.setTextual(ex.getMessage());
        }
        catch (IOException | RuntimeException | JSONException ex){
            // The exception message becomes the displayed text and may be null.
            rc.setTextual(ex.getMessage());
        }
        finally {
            // Disconnecting also closes the connection's streams, whatever the answer was.
            if (cnx!=null) {cnx.disconnect();}
        }
        // Returned even after a failure, so onPostExecute has a state and text to display.
        return rc;
    }
}
