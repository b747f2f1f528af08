/*
 * Sends an authenticated GET for band details and passes the outcome to a BandListListener. The
 * response body is read as a JSON array. An empty array gives an empty NabuBand array without
 * using Jackson. Any other array is mapped by Jackson to NabuBand[] and passed to onReceiveData.
 * Every parse failure and every Volley error goes to the same listener's onReceiveFailed, as a
 * message built by ErrorMessages.
 */
package com.daltanor.android.nabuopensdk;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daltanor.android.nabuopensdk.interfaces.BandListListener;
import com.daltanor.android.nabuopensdk.models.NabuBand;

import java.io.IOException;

import org.json.JSONArray;

final class BandDetailsRequest extends AuthenticatedRequest {

    public static final String BAND_DETAILS_URL = RequestHelper.concat("https://fitness-api.example", "/api/band/details.json");

    protected BandDetailsRequest(Context context, final BandListListener listener) {
        super(context, Method.GET, BAND_DETAILS_URL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jsonString) {
                        ObjectMapper mapper = new ObjectMapper();
                        // Fields in the reply that NabuBand does not declare are skipped instead
                        // of failing the whole parse.
                        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

                        try {
                            // A body that is not a JSON array, such as an object, makes the
                            // JSONArray constructor throw a JSONException, which the final
                            // Exception branch catches.
                            if (new JSONArray(jsonString).length() == 0) {
                                listener.onReceiveData(new NabuBand[0]);
                            } else {
                                NabuBand[] bands = mapper.readValue(jsonString, NabuBand[].class);
                                listener.onReceiveData(bands);
                            }
                        } catch (JsonParseException e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        } catch (JsonMappingException e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        } catch (IOException e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        } catch (Exception e) {
                            listener.onReceiveFailed(ErrorMessages.getErrorMessage(e));
                        }
                    }
                }
                , new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley calls this for transport failures and for non-success HTTP
                        // statuses, so the listener gets no data in those cases.
                        listener.onReceiveFailed(ErrorMessages.getErrorMessage(error));
                    }
                });
    }

}
