/*
 * Concrete target that keeps all of BaseTarget's empty callbacks.
 */
package com.renlelia.qixin.threadsupport.target;

public class SimpleTarget<RESOURCE> extends BaseTarget<RESOURCE> {

}
