/*
 * Data holder that Simple XML writes as an outgoing call: a numeric id, a method name, and a map
 * of named parameters.
 */
package hu.zalroro.corelibrary.xml;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementMap;

public class XmlEnvelope {
        @Element
        public long id;
        @Element
        public String method;
        //TODO Paraméterek advanced elemtípusai.
        @ElementMap
        public Map<String, Object> params = new HashMap<String, Object>();
}
