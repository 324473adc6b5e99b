/*
 * Source-retention annotations that the compiler discards, so reflection never sees them. They
 * attach strings and enum kinds to methods, constructors, fields, types and packages.
 */
package com.welronix.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class ObjectiveCAnnotations {
	/**
	 * Kinds for the type element of Method, whose default is Method.
	 */
	public static enum MethodType {
		Method,
		Function,
		StructFunction,
		Constructor,
		StaticConstructor;
	}
	
	/**
	 * Every element has a default, so the bare annotation is valid.
	 */
	@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
	@Retention(RetentionPolicy.SOURCE)
	@Documented
	public @interface Method {
		String value() default "";
		String toPort() default "";
		String methodCall() default "";
		MethodType type() default MethodType.Method;
	}

	/**
	 * May be placed on a method or on a field.
	 */
	@Target({ElementType.METHOD, ElementType.FIELD})
	@Retention(RetentionPolicy.SOURCE)
	@Documented
	public @interface Property {
		String value() default "";
		String getterName() default "";
		String setterName() default "";
		String field() default "";
	}

	/**
	 * Kinds for the type element of ObjCClass, whose default is Class.
	 */
	public static enum ClassType {
		Class,
		Struct,
		Enum;
	}
	
	/**
	 * Allowed on any type declaration, with every element optional.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.SOURCE)
	@Documented
	public @interface ObjCClass {
		String value() default "";
		String defaultPrefix() default "";
		String defaultPattern() default "";
		String objcInclude() default "";
		ClassType type() default ClassType.Class;
	}

	/**
	 * Allowed only on type declarations; all three strings default to empty.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.SOURCE)
	@Documented
	public @interface Block {
		String value() default "";
		String signature() default "";
		String method() default "";
	}

	/**
	 * value has no default, so every use must supply it.
	 */
	@Target(ElementType.FIELD)
	@Retention(RetentionPolicy.SOURCE)
	@Documented
	public @interface StaticField {
		String value();
	}
	
	/**
	 * A package annotation, so Java requires it in the package-info file, and objcInclude must
	 * always be given.
	 */
	@Target(ElementType.PACKAGE)
	@Retention(RetentionPolicy.SOURCE)
	@Documented
	public @interface Package {
		String objcInclude();
	}
}
