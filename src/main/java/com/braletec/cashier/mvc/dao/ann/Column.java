package com.braletec.cashier.mvc.dao.ann;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记映射列
 *
 */
@Target({ ElementType.METHOD, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
	
	/**
	 * 属性直接对应的字段名称
	 */
	public String name() default "";

	/**
	 * 字段值的长度
	 * <p>
	 * 默认为10
	 * </p>
	 */
	public int len() default 10;
	
	/**
	 * 描述属性是否唯一出现
	 * <p>
	 * 默认不唯一
	 * </p>
	 */
	public boolean unique() default false;
	
	/**
	 * 主键
	 */
	public boolean primaryKey() default false;
}
