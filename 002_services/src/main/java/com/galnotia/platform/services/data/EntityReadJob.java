/*
 * Starts a Flink job that answers readEntity, queryEntity and existEntity for the data source
 * named in the first argument; for example, orders gives the endpoint DataRead_orders. Endpoint
 * messages pass through an asynchronous EntityReadFunction, and its replies go to the sink added
 * under the same name.
 */
package com.galnotia.platform.services.data;

import com.galnotia.platform.data.EntityReadFunction;
import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.domain.Operation;
import com.galnotia.platform.stream.env.Env;

import java.util.concurrent.TimeUnit;

import org.apache.flink.streaming.api.datastream.AsyncDataStream;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;

public class EntityReadJob {

    public static void main(String[] args) {
        try {
            // Without an argument the exception is caught and printed below, so no job starts.
            if(args.length == 0){
                throw new RuntimeException("Datasource name is required");
            }
            String dataSource = args[0];
            String functionName = "DataRead_"+dataSource;
            Endpoint endpoint = Env.instance.createEndpoint(functionName, true);
            endpoint.addOperation(new Operation("readEntity"));
            endpoint.addOperation(new Operation("queryEntity"));
            endpoint.addOperation(new Operation("existEntity"));

            DataStream<Message> source = Env.instance.getExecutionEnv().addSource(endpoint.createSource());

            EntityReadFunction main = new EntityReadFunction(dataSource);
            // unorderedWait emits each reply as soon as its read completes, not in arrival order,
            // and a read still pending after 10000 ms times out.
            SingleOutputStreamOperator<Message> prepared = AsyncDataStream.unorderedWait(source, main, 10000, TimeUnit.MILLISECONDS);
            Env.instance.addSink(prepared, functionName);
            Env.instance.execute(functionName);
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
