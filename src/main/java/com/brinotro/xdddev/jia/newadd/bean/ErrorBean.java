/*
 * Carries one error message string in a serializable holder.
 */
package com.brinotro.xdddev.jia.newadd.bean;

import java.io.Serializable;

public class ErrorBean implements Serializable {

    /**
     * error : 错误提示
     */

    public String error;
}
