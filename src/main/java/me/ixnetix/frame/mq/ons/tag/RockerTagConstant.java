/*
 * Holds three fixed tag strings as implicitly public static final interface constants.
 */
package me.ixnetix.frame.mq.ons.tag;

public interface RockerTagConstant {
    String TEST_TAG = "test_tag";
    String DEMO_TAG = "demo_tag";
    String ROCKET_ERROR_TAG = "rocket_error_tag";

}
