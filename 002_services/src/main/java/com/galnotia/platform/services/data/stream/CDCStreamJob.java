/*
 * Builds one Flink job that loads messages from several Kafka topics into a target data source, as
 * described by a JSON config whose path is the first argument. Each configured topic is read and
 * run through its own script, and the results are unioned. The combined stream is transformed per
 * source, deduplicated per entity type and written per entity id, and the write output goes to an
 * endpoint sink.
 */
package com.galnotia.platform.services.data.stream;

import com.galnotia.platform.bus.schema.Schema;
import com.galnotia.platform.bus.schema.SchemaFactory;
import com.galnotia.platform.data.MessageSelectors;
import com.galnotia.platform.data.SequencedEntityWriteFunction;
import com.galnotia.platform.data.stream.DedupFunction;
import com.galnotia.platform.data.stream.SourceSystems;
import com.galnotia.platform.data.stream.TransformationFunction;
import com.galnotia.platform.domain.Message;
import com.galnotia.platform.stream.compute.ScriptTransformationFunction;
import com.galnotia.platform.stream.env.Env;
import com.galnotia.platform.stream.sink.EndpointSinkFunction;
import com.galnotia.platform.stream.source.KafkaEndpointSourceFunction;

import io.vertx.core.json.Json;

import java.util.Collection;
import java.util.Collections;

import org.apache.flink.streaming.api.datastream.DataStream;

/**
 * Transform a set of data streams from source system to target data system
 * Input of the program is the path to a json config
 */
public class CDCStreamJob {

    public static void main(String[] args) {
        try {
            if(args.length == 0){
                throw new RuntimeException("Arguments missing, CDCStreamJob <source_config_json_path>");
            }
            // The file must decode to SourceSystems; its target data source also names the job, so
            // a target of orders gives CDCStream_orders.
            String sourceConfig = Env.readFileContent(args[0]);
            final SourceSystems sourceSystems = Json.decodeValue(sourceConfig, SourceSystems.class);

            String targetDataSource = sourceSystems.getTargetDataSource();
            String functionName = "CDCStream_"+targetDataSource;

            //create streams
            DataStream<Message> dataStreams = null;
            Collection<SourceSystems.SourceConfig> sourceConfigs = sourceSystems.getSourceConfigs();

            // An empty source list is rejected because dataStreams would otherwise stay null when
            // keyBy is called below.
            if(sourceConfigs.size() == 0){
                throw new  RuntimeException("No source system config defined");
            }
            for(SourceSystems.SourceConfig config : sourceConfigs){
                Schema schema = SchemaFactory.getInstance().getSchema(config.getMessageSchema());
                KafkaEndpointSourceFunction kafka = new KafkaEndpointSourceFunction(config.getTopic(), schema);

                // Each topic is read by a single parallel instance, with a uid built by nsuid from
                // the topic name so that its state can be matched on restore.
                DataStream<Message> source = Env.instance.getExecutionEnv().addSource(kafka).uid(Env.instance.nsuid(config.getTopic())).setParallelism(1);
                // The per-source script receives its SourceConfig under the key _config.
                source = source.flatMap(new ScriptTransformationFunction(config.getTransformScript(), Collections.singletonMap("_config", config)));
                // The first source starts the union and each later one is appended, so three
                // configs yield one stream made of three sources.
                if(dataStreams == null){
                    dataStreams = source;
                } else {
                    dataStreams = dataStreams.union(source);
                }
            }
            TransformationFunction tsf = new TransformationFunction(sourceSystems);
            DedupFunction dedup = new DedupFunction(sourceSystems);
            SequencedEntityWriteFunction writeFunction = new SequencedEntityWriteFunction(targetDataSource, functionName);

            // Each keyBy routes all messages with the same source, entity type or entity id to one
            // parallel instance of the next step. The transform runs with one instance per source
            // config, for example 3 for three configs.
            dataStreams.keyBy(MessageSelectors.sourceSelector)
                    .flatMap(tsf)
                    .uid(Env.instance.nsuid("transform_"+functionName)).setParallelism(sourceConfigs.size())
                    .keyBy(MessageSelectors.entityTypeSelector)
                    .map(dedup).uid(Env.instance.nsuid("Dedup_"+functionName))
                    .keyBy(MessageSelectors.entityIdSelector)
                    .process(writeFunction).uid(Env.instance.nsuid("Load_"+functionName))
                    .addSink(new EndpointSinkFunction());

            Env.instance.execute(functionName);
        } catch(Exception e){
            e.printStackTrace();
        }

    }



}
