/*
 * The counter is kept per topic and ignores the key, so records with the same key can land on
 * different partitions; configure and close have nothing to set up or release.
 */
package com.zoho.arm.agent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.producer.Partitioner;
import org.apache.kafka.common.Cluster;
import org.apache.kafka.common.PartitionInfo;

/**
 * Spreads each topic's records round-robin over the topic's available partitions, or over all of
 * its partitions while none is available.
 */
public class ARMKafkaPartitioner implements Partitioner {
		/**
		 * One counter per topic, created on the topic's first record and shared by all threads.
		 */
		private final ConcurrentMap<String, AtomicInteger> topicCounterMap = new ConcurrentHashMap<String, AtomicInteger>();

		public ARMKafkaPartitioner() {
		}

		@Override
		public int partition(String topic, Object key, byte[] keyBytes, Object value, byte[] valueBytes, Cluster cluster) {
			List<PartitionInfo> partitions = cluster.availablePartitionsForTopic(topic);
			if (partitions.isEmpty()) {
				partitions = cluster.partitionsForTopic(topic);
			}
			// floorMod keeps the index non-negative once the counter wraps past Integer.MAX_VALUE;
			// for example next = 7 over 3 partitions picks list index 1.
			int next = topicCounterMap.computeIfAbsent(topic, t -> new AtomicInteger()).getAndIncrement();
			return partitions.get(Math.floorMod(next, partitions.size())).partition();
		}

		@Override
		public void configure(Map<String, ?> configs) {
		}

		@Override
		public void close() {
		}
	}
