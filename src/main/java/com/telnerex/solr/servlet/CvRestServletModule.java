package com.telnerex.solr.servlet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Serves Jersey 1 under {@link #REST_PREFIX} through GuiceContainer. Jersey only registers
 * classes that are bound in Guice and carry @Path or @Provider, so subclasses bind their
 * resources and mappers after calling super.
 */
public class CvRestServletModule extends JerseyServletModule {

    /** Path prefix (after the context) of all REST resources. */
    public static final String REST_PREFIX = "/rest";

    @Override
    protected void configureServlets() {
        bind(JsonProvider.class);
        serve(REST_PREFIX + "/*").with(GuiceContainer.class);
    }

    /**
     * JSON for every POJO and Map entity, both ways, with Jackson 2 (the REST beans carry Jackson 2
     * annotations). String, stream, file and form entities are left to Jersey's own providers.
     */
    @Provider
    @Singleton
    @Consumes({MediaType.APPLICATION_JSON, "text/json", "application/*+json"})
    @Produces({MediaType.APPLICATION_JSON, "text/json", "application/*+json"})
    public static class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

        private final ObjectMapper mapper = new ObjectMapper()
                .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
                .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

        private static boolean handles(Class<?> type, MediaType mediaType) {
            boolean json = mediaType != null
                    && ("json".equalsIgnoreCase(mediaType.getSubtype()) || mediaType.getSubtype().endsWith("+json"));
            return json && type != String.class && type != byte[].class
                    && !InputStream.class.isAssignableFrom(type) && !Reader.class.isAssignableFrom(type)
                    && !File.class.isAssignableFrom(type) && !StreamingOutput.class.isAssignableFrom(type);
        }

        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return handles(type, mediaType);
        }

        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
            // an empty body (or one a former entity parameter has read) gives null
            JsonParser parser = mapper.getFactory().createParser(entityStream);
            return parser.nextToken() == null ? null : mapper.readValue(parser, mapper.constructType(genericType));
        }

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return handles(type, mediaType);
        }

        @Override
        public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations,
                MediaType mediaType) {
            return -1;
        }

        @Override
        public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations,
                MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
                throws IOException {
            mapper.writeValue(entityStream, value);
        }
    }
}
