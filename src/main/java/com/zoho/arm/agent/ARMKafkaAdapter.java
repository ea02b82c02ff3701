/*
 * Base for Kafka-backed messaging systems. Subclasses supply the real topic, the producer and a
 * retry limit, while this class builds records with headers and sends them asynchronously. produce
 * attaches the stats time, and update also attaches the criteria and uses the service name as the
 * space. Each send registers a KafkaCallBackListener. On failure it asks the subclass how many
 * retries are allowed and resends with an incremented retry header; once retries run out or the
 * retry path fails, it hands the message to the exception handler, passing the parsed criteria for
 * updates.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.StringSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

abstract class ARMKafkaAdapter extends ARMAgentMessagingSystem {
	
	ARMKafkaAdapter(ARMMessenger messenger) {
		super(messenger);
	}

	/**
	 * Creates the map when null and overwrites any caller value for these keys: string
	 * serializers, acks of 1 so only the partition leader must confirm, and the round-robin
	 * partitioner.
	 */
	protected Map<String,Object> getBasicProducerConfig (Map<String,Object> config){
        if(config ==null){
            config = new HashMap<>();
        }
        config.put("key.serializer",StringSerializer.class.getName());
        config.put("value.serializer",StringSerializer.class.getName());
        config.put("acks","1");
        config.put("partitioner.class", ARMKafkaPartitioner.class.getName());
		return config;
	}
	
	public abstract String getAcutalKafkaTopic(String auditType, String virtualTopic);
	
	public abstract KafkaProducer<String,String> getKafkaProducer( String auditType, String virutalTopic, String actualKafkaTopic);
	
	/**
	 * Returns the maximum retry count for this failure; zero or less means the message goes
	 * straight to the exception handler.
	 */
	public abstract int canRetryAsyncProduceException( KafkaCallBackListener listener, int currentRetry, RecordMetadata metaData, Exception exception) throws ARMException;
	
	@Override
	public void produce( String space, String auditType, String virutalTopic,String message, String statsTimeJsonStr) throws ARMException {
		Map<ARMAgent.KafkaKeys, String> header = new HashMap<>(1);
		header.put(ARMAgent.KafkaKeys.STATS_TIME, statsTimeJsonStr);
		sendDataToKakfa(space, auditType, virutalTopic,message, header);
    }
	
	@Override
	public void update(String auditType, String virtualTopic, String criteria, String message, String statsTimeJsonStr) throws ARMException {
		Map<ARMAgent.KafkaKeys, String> header = new HashMap<>(2);
		header.put(ARMAgent.KafkaKeys.CRITERIA_HEADER, criteria);
		header.put(ARMAgent.KafkaKeys.STATS_TIME, statsTimeJsonStr);
		sendDataToKakfa(messenger.getServiceName(), auditType, virtualTopic, message, header);
	}
	
	/**
	 * Only synchronous failures (topic lookup, producer creation, send) land here; they become
	 * AG311 without the original exception attached, while broker-side failures arrive later
	 * through the callback.
	 */
	protected void sendDataToKakfa( String space, String auditType, String virutalTopic,String message, Map<ARMAgent.KafkaKeys, String> headers) throws ARMException {
		
		try{
			String actualKafkaTopic = getAcutalKafkaTopic(auditType, virutalTopic);
			KafkaProducer<String,String> producer = getKafkaProducer(auditType, virutalTopic,actualKafkaTopic);
			
			RecordHeaders kafkaHeader = new RecordHeaders();
			// Every entry is copied into Kafka headers as bytes of the platform default charset; a
			// null value fails here and surfaces as AG311.
			if(CommonUtil.isValid(headers)) {
			for (Map.Entry<ARMAgent.KafkaKeys, String> entry : headers.entrySet()) {
				kafkaHeader.add(entry.getKey().getName(), entry.getValue().getBytes());
				}
			}
			
			String messageKey = messenger.getInternalAPI().getKafkaKey(space, auditType);
			// The partition is left null so the configured partitioner chooses it; the key comes
			// from the internal API for this space and audit type.
			ProducerRecord<String,String> pr = new ProducerRecord<String,String>(actualKafkaTopic, null,messageKey,message, kafkaHeader);
			// The listener keeps the same headers map, which the retry path later changes and
			// reuses.
			KafkaCallBackListener listener = new KafkaCallBackListener( space,  auditType,  virutalTopic,messageKey, message, headers);
			producer.send(pr,listener);
			
		}
		catch (Throwable th) {
			logger.log(Level.SEVERE, "Exception in sending from producer", th);
			throw new ARMException(AgentErrorCode.AG311);
		}

	
	}

  class KafkaCallBackListener implements Callback {

		protected final String auditType;
		protected final String virtualTopic;
		protected final String space;
		private final String key;
		private final String message;
		private final Map<ARMAgent.KafkaKeys, String> headers;

		private KafkaCallBackListener( String space, String auditType, String virtualTopic,String key, String message,
				Map<ARMAgent.KafkaKeys, String> headers) {
			this.auditType =auditType;
			this.virtualTopic =virtualTopic;
			this.space = space;
			this.key=key;
			this.message=message;
			this.headers = headers;
		}

		public void onCompletion(RecordMetadata metaData, Exception exception) {
			// The retry count travels in the headers map and starts at 0 on the first attempt.
			String retryCountStr = headers.get(ARMAgent.KafkaKeys.ARM_LOGS_QUEUE_RETRY);
			int retryCount = 0;
			if(CommonUtil.isValid(retryCountStr)) {
				retryCount = Integer.parseInt(retryCountStr);
			}

			String logMsg = CommonUtil.getLogMessage("KafkaFailure VirtualTopic: "
					,virtualTopic, ", Meta: "
					,metaData, ", ActualTopic: "
					,metaData == null ? null : metaData.topic(), ", Partition: "
					,metaData == null ? null : metaData.partition(),", OffSet: "
					,metaData == null ? null : metaData.offset(), ", Retry: "
					,retryCount, ", Key: "
					,key, ", Execption: "
					,exception);

			// Successful sends are logged only at FINE; failures at INFO.
			logger.log(exception==null? Level.FINE : Level.INFO, logMsg, exception);

			try{
				if(exception != null){
					boolean sendDataToArmExeHandler = false;

					// The criteria header is what marks a message as an update rather than a plain
					// produce.
					boolean isUpdateData = (headers != null && headers.containsKey(ARMAgent.KafkaKeys.CRITERIA_HEADER));

					try{

						int canRetryMaxCount = canRetryAsyncProduceException(this, retryCount, metaData, exception);
						// With a limit of 3, failures at counts 0, 1 and 2 each resend with counts
						// 1, 2 and 3, and a failure at count 3 goes to the handler, giving four
						// attempts in all.
						if(canRetryMaxCount > 0 && retryCount < canRetryMaxCount) {

							retryCount++;
							headers.put(ARMAgent.KafkaKeys.ARM_LOGS_QUEUE_RETRY, String.valueOf(retryCount));
							// The resend is asynchronous, so its outcome reaches a new listener;
							// if the resend itself throws, the catch below routes the message to
							// the handler.
							sendDataToKakfa(space, auditType, virtualTopic,message, headers);

						}
						else {
							sendDataToArmExeHandler = true;
							logger.log(Level.WARNING, logMsg, exception);
						}

					}catch(Throwable th){
						logger.log(Level.SEVERE, "Exception in producer CallBack", th);
						sendDataToArmExeHandler=true;
					}

					if(sendDataToArmExeHandler ){
						if(isUpdateData) {
							String criteria = headers.get(ARMAgent.KafkaKeys.CRITERIA_HEADER);
							// The criteria is rebuilt from the JSON string kept in the header.
							messenger.getARMAgentExceptionHandler().handleException(auditType, Criteria.loadFromJSON(criteria),message,AgentErrorCode.AG112);
						} else {
							messenger.getARMAgentExceptionHandler().handleException(space, auditType, message,AgentErrorCode.AG112);
						}
					}
				}
			}	catch(Throwable th){
				logger.log(Level.SEVERE, "Uknown Exception in producer CallBack", th);
			}

		}
	}

}
