/*
 * Base of the parsed template pieces; each piece writes its output for the data to out.
 */
package com.selrarel.boneup.android.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

abstract class TemplateNode implements Serializable {
    abstract void render(Map<String, Object> data, Appendable out) throws IOException;
}
