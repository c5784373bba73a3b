/*
 * Starts a Flink job that handles createEntity, updateEntity and deleteEntity for the data source
 * named in the first argument. Requests from the endpoint source and messages from an event bus
 * source named after the function are merged. One EntityWriteFunction processes the merged stream,
 * and its output goes to the sink added under the function name.
 */
package com.galnotia.platform.services.data;

import com.galnotia.platform.data.EntityWriteFunction;
import com.galnotia.platform.domain.Endpoint;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.domain.Operation;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.stream.source.EventBusSourceFunction;

import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;

public class EntityWriteJob {

    public static void main(String[] args) {
        try {
            // Without a data source the exception is caught and printed below, so no job starts.
            if(args.length == 0){
                throw new RuntimeException("Datasource name is required");
            }
            String functionName = "DataWrite_"+args[0];
            String dataSource = args[0];
            Endpoint endpoint = Env.instance.createEndpoint(functionName, false);
            endpoint.addOperation(new Operation("createEntity"));
            endpoint.addOperation(new Operation("updateEntity"));
            endpoint.addOperation(new Operation("deleteEntity"));

            // Both sources get uids from nsuid so that Flink can match their state to the same
            // operators when the job is restored.
            DataStream<Message> source = Env.instance.getExecutionEnv().addSource(endpoint.createSource()).uid(Env.instance.nsuid(functionName+"_source"));
            EventBusSourceFunction responseSource = new EventBusSourceFunction(functionName);
            DataStream<Message> responseStream = Env.instance.getExecutionEnv().addSource(responseSource).uid(Env.instance.nsuid(functionName+"_resSource"));

            // union interleaves the two streams, so the write function sees requests and event bus
            // messages as a single input.
            DataStream<Message> dataStreams = source.union(responseStream);

            EntityWriteFunction writeFunction = new EntityWriteFunction(dataSource, functionName);
            SingleOutputStreamOperator orderingStream = dataStreams.process(writeFunction);
            Env.instance.addSink(orderingStream, functionName);
            Env.instance.execute(functionName);
        } catch(Exception e){
            e.printStackTrace();
        }
    }
}
