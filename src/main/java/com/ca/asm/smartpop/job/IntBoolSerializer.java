/*
 * Writes a Boolean to JSON as a number, 1 for true and 0 for false, mirroring IntBoolDeserializer.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class IntBoolSerializer extends JsonSerializer<Boolean> {

    @Override
    public void serialize(Boolean value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeNumber(value ? 1 : 0);
    }
}
