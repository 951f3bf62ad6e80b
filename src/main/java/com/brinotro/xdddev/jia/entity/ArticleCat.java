/*
 * Persisted article category whose list of values is stored as the JSON text valueStr and parsed
 * into value by buildSubFields after loading.
 */
package com.brinotro.xdddev.jia.entity;

import com.brinotro.xdddev.jia.annotation.Column;
import com.brinotro.xdddev.jia.annotation.Table;
import com.brinotro.xdddev.jia.protocol.JSONProtocol;

import java.util.List;

import org.json.JSONException;

@Table(ArticleCat.TABLE_NAME)
public class ArticleCat extends AbstractEntity {

    public static final String TABLE_NAME = "articlecat";
    
    @Column
    public String name;
    
    @Column
    public String valueStr;
    
    public List<String> value;

    @Override
    public void buildSubFields() throws JSONException {
        super.buildSubFields();
        // A null or empty valueStr leaves value null rather than an empty list, so readers of
        // value must check for null.
        if (valueStr != null && valueStr.length() > 0) {
            value = JSONProtocol.parseStringArray(valueStr);
        }
    }
}
