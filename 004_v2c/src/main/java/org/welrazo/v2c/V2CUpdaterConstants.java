/*
 * Key names in the release-info property file. V2CUpdater implements this interface to read the
 * name, the sequence numbers and the comment from it.
 */
package org.welrazo.v2c;

public interface V2CUpdaterConstants
{
  String sNameKey               = "Name";
  String sPathKey               = "Path";
  String sSequenceNumberKey     = "SequenceNumber";
  String sSubSequenceNumberKey  = "SubSequenceNumber";
  String sTestSequenceNumberKey = "TestSequenceNumber";
  String sLengthKey             = "Length";
  String sDigestAlgorithmKey    = "DigestAlgorithm";
  String sHashValueKey          = "HashValue";
  String sCommentKey            = "Comment";
  String sJRELinuxVersionKey    = "JRE.Version_Linux";
  String sJREWinVersionKey      = "JRE.Version_Win";
}
