package com.dalrebex.incentive.core;

import com.dalrebex.crowdsource.data.GoFlowLocation;

/**
 * The location of a crowdsourcing entry, as held by CSMetadata.
 */
public class CSLocation extends GoFlowLocation {

}
