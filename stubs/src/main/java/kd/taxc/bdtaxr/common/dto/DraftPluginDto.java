package kd.taxc.bdtaxr.common.dto;

/** Stand-in for the tax base module's draft step carrier, the type of the runEngineBeforeNextStep hook. */
public class DraftPluginDto {
}
