package com.inet.helpdesk.plugins.inventory.server.api.model;

import javax.annotation.concurrent.Immutable;

/**
 * Represents an immutable asset with fields assigned if available.
 */
@Immutable
public interface AssetVO extends AbstractAsset
{

}
