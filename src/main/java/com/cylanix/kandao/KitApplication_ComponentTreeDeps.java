/*
 * An empty public final class that declares no fields or methods.
 */
package com.cylanix.kandao;

public final class KitApplication_ComponentTreeDeps {
}
