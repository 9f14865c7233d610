/*
 * Reads a JSON number into a Boolean for Jackson, with zero meaning false.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class IntBoolDeserializer extends JsonDeserializer<Boolean> {

    @Override
    public Boolean deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // The number is narrowed to a byte first, so only its low eight bits decide the result: 1
        // gives true and 0 gives false.
        return p.getNumberValue().byteValue() != 0;
    }

}
