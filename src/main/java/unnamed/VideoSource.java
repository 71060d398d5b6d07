/*
 * Video sites, in the same order as AppConfig's first to seventeenth site URLs.
 */
package unnamed;

public enum VideoSource {
    AH,
    ATVN,
    AVN,
    HH247,
    ACLIP,
    ABT,
    AVNN,
    AVG,
    A4U,
    AZING,
    AVS,
    AHD,
    A27,
    AHiA,
    TOPHD,
    AH69,
    ATIN
}
