/* Stand-in for the Knox SDK's container configuration policy: a type the Knox wrappers declare, nothing called. */
package com.samsung.android.knox.container;

public class ContainerConfigurationPolicy {
}
