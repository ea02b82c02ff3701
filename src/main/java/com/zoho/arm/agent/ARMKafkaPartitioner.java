package com.zoho.arm.agent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ARMKafkaPartitioner  {
		/**
		 * One counter per topic, held in a concurrent map so threads can share it without external
		 * locking.
		 */
		private final ConcurrentMap<String, AtomicInteger> topicCounterMap = new ConcurrentHashMap<String, AtomicInteger>();

		public ARMKafkaPartitioner() {
		}
	}
