/*
 * Turns a POST, GET or PUT into a REST ServiceWrapper request and starts it. The caller supplies
 * the headers and, for POST and PUT, the body string. Each call creates its own wrapper bound to
 * the given Handler, through which the result is delivered. The caller's dataNeededBack string
 * rides along as callback data.
 */
package messenger.draranix.com.draranix;

import android.content.Context;
import android.os.Handler;

import java.util.Map;
import java.util.TreeMap;

import restservice.ServiceWrapper;

public class ServiceCall {

    public static void callPost(Handler serviceHandler, String url, Context context, String dataNeededBack, String inputData, Map<String, String> header){

        ServiceWrapper wrapper = new ServiceWrapper(serviceHandler, context);

        // The two null arguments are passed the same way in all three methods; only the method and
        // the body differ.
        ServiceWrapper.ServiceRequest request = wrapper.new ServiceRequest(url, ServiceWrapper.ServiceRequestMethod.POST, ServiceWrapper.ServiceRequestProtocol.REST, null, null, header, inputData);

        TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
        // The key is spelled "dataNeedBack", so whatever reads the callback data must use that
        // exact key. A null value is allowed, because TreeMap permits null values though not null
        // keys.
        callBackData.put("dataNeedBack", dataNeededBack);
        request.setCallBackData(callBackData);

        wrapper.fetchData(request);
    }

    public static void callGet(Handler serviceHandler, String url, Context context, String dataNeededBack, Map<String, String> header){

        ServiceWrapper wrapper = new ServiceWrapper(serviceHandler, context);
        // GET passes null as the body.
        ServiceWrapper.ServiceRequest request = wrapper.new ServiceRequest(url, ServiceWrapper.ServiceRequestMethod.GET, ServiceWrapper.ServiceRequestProtocol.REST, null, null, header, null);
        TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
        callBackData.put("dataNeedBack", dataNeededBack);
        request.setCallBackData(callBackData);
        wrapper.fetchData(request);
    }


    public static void callPut(Handler serviceHandler, String url, Context context, String dataNeededBack, String inputData, Map<String, String> header){

        ServiceWrapper wrapper = new ServiceWrapper(serviceHandler, context);

        ServiceWrapper.ServiceRequest request = wrapper.new ServiceRequest(url, ServiceWrapper.ServiceRequestMethod.PUT, ServiceWrapper.ServiceRequestProtocol.REST, null, null, header, inputData);

        TreeMap<String, Object> callBackData = new TreeMap<String, Object>();
        callBackData.put("dataNeedBack", dataNeededBack);
        request.setCallBackData(callBackData);

        wrapper.fetchData(request);
    }

}
