// Stand-in for the IDTech uniMag SDK: a reader connection profile (the audio settings that suit a
// phone). The stand-in reader needs none, so a profile carries no settings.
package IDTech.MSR.XMLManager;

public class StructConfigParameters {
}
