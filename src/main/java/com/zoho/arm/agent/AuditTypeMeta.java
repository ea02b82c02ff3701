/*
 * Describes one audit type's schema: the owning service, the audit type name, an optional
 * partition field, an optional set of allowed spaces, a map from field name to FieldDetail, and
 * three query limits. AuditTypeMetaBuilder fills a private instance and hands it out once.
 * initialize then wraps the field map, and a non-empty space set, in unmodifiable views.
 * FieldDetail records each field's value type and whether it is searchable, aggregatable or inner.
 * FieldValueType lists the Java classes accepted as values for each type, and QueryValidator reads
 * all of this to accept or reject a query.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.VOBase;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AuditTypeMeta extends VOBase
{
	@SerializeField
	private String serviceName;
	@SerializeField
	private String auditType;
	@SerializeField
	private String partitionField;
	@SerializeField
	private Set<String> space;
	@SerializeField
	private Map<String, FieldDetail> fieldType;
	/**
	 * Upper bound for a query's size, checked by QueryValidator.validateQuery; left unset by the
	 * builder it stays 0, so any query with size above 0 is rejected.
	 */
	@SerializeField
	private int qMaxLimit;
	@SerializeField
	private int qMaxInLimit;
	@SerializeField
	private int qMaxAggLimit;
	
	/**
	 * Only the nested builder in this file creates instances with new.
	 */
	private AuditTypeMeta(){}
	
	String getServiceName()
	{
		return serviceName;
	}
	String getAuditType()
	{
		return auditType;
	}
	String getPartitionField()
	{
		return partitionField;
	}
	/**
	 * Callers check this before containsSpace, because containsSpace reads space directly and
	 * throws NullPointerException when addSpace was never called.
	 */
	boolean isSpaceApplicable()
	{
		return CommonUtil.isValidCollection(space);
	}
	boolean containsSpace(String spc)
	{
		return space.contains(spc);
	}
	/**
	 * Returns a view of the map's keys; after initialize the map is unmodifiable, so callers
	 * cannot remove fields through this set.
	 */
	Set<String> getFields()
	{
		return fieldType.keySet();
	}
	public FieldDetail getField(String field)
	{
		return fieldType.get(field);
	}
	int getQueryMaxLimit()
	{
		return qMaxLimit;
	}
	int getQueryMaxInLimit()
	{
		return qMaxInLimit;
	}
	int getQueryMaxAggregationLimit()
	{
		return qMaxAggLimit;
	}
	/**
	 * A null or empty space set is left as is, so isSpaceApplicable still reports false for it.
	 */
	private void convertToImmutableObject()
	{
		fieldType = Collections.unmodifiableMap(fieldType);
		
		if(CommonUtil.isValidCollection(space))
		{
			space = Collections.unmodifiableSet(space);
		}
	}

	@Override
	protected void initialize(Map<String, Object> data)
	{
		// The data argument is not read; only the fields already set are wrapped.
		convertToImmutableObject();
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector)
	{
		return null;
	}
	public static class FieldDetail extends VOBase
	{
		@SerializeField
		private String name;
		@SerializeField
		private FieldValueType type;
		@SerializeField
		private boolean isSearchable;
		@SerializeField
		private boolean isAggregatable;
		@SerializeField
		private boolean isInner;
		
		/**
		 * Each constant pairs a primary class with extra classes that are also accepted as values,
		 * for example DOUBLE also accepts Float, Long, Integer, BigInteger and BigDecimal.
		 */
		public static enum FieldValueType
		{
			STRING(String.class), 
			INTEGER(Integer.class,BigInteger.class), 
			LONG(Long.class,Integer.class,BigInteger.class), 
			FLOAT(Float.class,Long.class,Integer.class,BigInteger.class), 
			DOUBLE(Double.class,Float.class,Long.class,Integer.class,BigInteger.class,BigDecimal.class), 
			BOOLEAN(Boolean.class);
			private final Class<?> javaClz;
			private final Class<?>[] innerJavaClz;
			
			private FieldValueType(Class<?> clz,Class<?>... innerClz)
			{
				javaClz = clz;
				innerJavaClz = innerClz;
			}
			public Class<?> getClz()
			{
				return javaClz;
			}
			public Class<?>[] getInnerClz()
			{
				return innerJavaClz;
			}
			/**
			 * Classes are compared by identity, so subclasses never match;
			 * LONG.validateType(Integer.class) is true through the extra list, while
			 * INTEGER.validateType(Long.class) is false.
			 */
			public boolean validateType(Class<?> typeClass)
			{
				if(getClz() == typeClass)
				{
					return true;
				}
				if(getInnerClz() != null)
				{
					for(Class<?> iclz : getInnerClz())
					{
						if(iclz == typeClass)
						{
							return true;
						}
					}
				}
				return false;
			}
			/**
			 * Only the primary class is matched, in declaration order, so getType(Integer.class)
			 * gives INTEGER, not LONG, and BigDecimal.class matches no constant and throws
			 * RuntimeException.
			 */
			public static FieldValueType getType(Class<?> clz)
			{
				for(FieldValueType fvt : FieldValueType.values())
				{
					if(fvt.getClz() == clz)
					{
						return fvt;
					}
				}
				throw new RuntimeException("Unknown CLass :"+clz);
			}
		}
		
		private FieldDetail()
		{
		}
		

		public FieldDetail(String name, FieldValueType type,
				boolean searchable, boolean aggregatable, boolean isInner)
		{
			this.name = name;
			this.type = type;
			this.isSearchable = searchable;
			this.isAggregatable = aggregatable;
			this.isInner = isInner;
		}

		String getName()
		{
			return name;
		}
		FieldValueType getType()
		{
			return type;
		}
		public boolean isSearchable()
		{
			return isSearchable;
		}
		public boolean isAggregatable()
		{
			return isAggregatable;
		}
		boolean isInner()
		{
			return isInner;
		}
		
		@Override
		protected Map<String, Object> collectData(Map<String, Object> collector)
		{
			return null;
		}
	}
	/**
	 * One-shot builder: every setter writes into the same pending instance until build is called.
	 */
	public static class AuditTypeMetaBuilder
	{
		private AuditTypeMeta data;
		public AuditTypeMetaBuilder(String serviceName, String auditType, String partitionField)
		{
			data =  new AuditTypeMeta();
			data.serviceName = serviceName;
			data.auditType = auditType;
			data.partitionField = partitionField;
			// The map starts empty so that addField can put into it without a null check.
			data.fieldType = new HashMap<String,FieldDetail>();
		}
		public AuditTypeMetaBuilder addSpace(Set<String> space)
		{
			// Copies the caller's set, so later changes to it do not reach the meta; a second call
			// replaces the earlier set.
			data.space = new HashSet<String>(space);
			return this;
		}
		public AuditTypeMetaBuilder addField(FieldDetail fd)
		{
			// Fields are keyed by name, so adding a second field with the same name replaces the
			// first.
			data.fieldType.put(fd.getName(), fd);
			return this;
		}
		public AuditTypeMetaBuilder setQueryMaxLimit(int limit)
		{
			data.qMaxLimit = limit;
			return this;
		}
		public AuditTypeMetaBuilder setQueryMaxAggregateLimit(int limit)
		{
			data.qMaxAggLimit = limit;
			return this;
		}
		public AuditTypeMetaBuilder setQueryMaxInLimit(int limit)
		{
			data.qMaxInLimit = limit;
			return this;
		}
		/**
		 * Clears the builder's reference, so any later call on this builder throws
		 * NullPointerException; the maps stay modifiable until initialize runs.
		 */
		public AuditTypeMeta build()
		{
			AuditTypeMeta dt = data;
			data = null;
			return dt;
		}
	}
}
