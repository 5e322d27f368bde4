/*
 * XStream subclass that applies the same setup after every constructor. Annotations are
 * autodetected, a CustomizedReflectionConverter becomes the low-priority fallback converter, and
 * converters for ImageIcon2 and InternationalStringConverter are registered. Its mapper chain is
 * wrapped in CustomizedMapper, so missing item-field lookups raise
 * FieldNotExistingInClassException instead of returning null.
 */
package com.d2002.misc.xstream;

import com.d2002.misc.international.InternationalStringConverter;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.ConverterLookup;
import com.thoughtworks.xstream.converters.ConverterRegistry;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;

public class XStream extends com.thoughtworks.xstream.XStream {

	private Converter reflectionConverter;

	public XStream() {
		super();

		this.initialize();
	}

	public XStream(ReflectionProvider reflectionProvider) {
		super(reflectionProvider);

		this.initialize();
	}

	public XStream(HierarchicalStreamDriver hierarchicalStreamDriver) {
		super(hierarchicalStreamDriver);

		this.initialize();
	}

	public XStream(ReflectionProvider reflectionProvider, HierarchicalStreamDriver hierarchicalStreamDriver) {
		super(reflectionProvider, hierarchicalStreamDriver);

		this.initialize();
	}

	public XStream(ReflectionProvider reflectionProvider, HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader) {
		super(reflectionProvider, hierarchicalStreamDriver, classLoader);

		this.initialize();
	}

	public XStream(ReflectionProvider reflectionProvider, HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader, Mapper mapper) {
		super(reflectionProvider, hierarchicalStreamDriver, classLoader, mapper);

		this.initialize();
	}

	public XStream(ReflectionProvider reflectionProvider, HierarchicalStreamDriver hierarchicalStreamDriver, ClassLoader classLoader, Mapper mapper,
			ConverterLookup converterLookup, ConverterRegistry converterRegistry) {
		super(reflectionProvider, hierarchicalStreamDriver, classLoader, mapper, converterLookup, converterRegistry);

		this.initialize();
	}

	/**
	 * The parent XStream calls this hook while building its default mapper chain, so the wrapping
	 * is in place before initialize runs.
	 */
	protected MapperWrapper wrapMapper(MapperWrapper next) {
		return new CustomizedMapper(next);
	}

	public Converter getReflectionConverter() {
		return reflectionConverter;
	}

	public void setReflectionConverter(Converter reflectionConverter) {
		this.reflectionConverter = reflectionConverter;
		// Priority -20 ranks it below converters registered at 0, so XStream tries it only after
		// those decline the type; the field keeps the value for getReflectionConverter.
		this.registerConverter(this.reflectionConverter, -20);
	}

	private void initialize() {
		// Lets XStream read mapping annotations on classes as it meets them, without separate
		// processing calls.
		this.autodetectAnnotations(true);
		this.setReflectionConverter(new CustomizedReflectionConverter(this));
		this.registerConverter(new ImageIcon2Converter(), 0);
		this.registerConverter(new InternationalStringConverter());
	}
}
