/*
 * Names the IP protocol versions a monitor check may use.
 */
package com.ca.asm.smartpop.job;

public enum IpVersion {
    IPV_4,
    IPV_6
}
