/*
 * Builds two multi-line text constants, then creates a CertSii, hands it the value returned by
 * XmldSig.getCert() through setCert, and prints what getRut returns after the prefix "RUT=".
 * Control runs once, top to bottom, inside main, and no state is kept between runs. The only
 * output is that single printed line.
 */
import cl.random.dte.sign.XmldSig;
import cl.random.dte.util.CertSii;

/**
 * Holds only the static entry point, so it is used by running it rather than by creating
 * instances.
 */
public class GetRut
{
    
  /**
   * Each step runs once, in order, and its result is written to standard output.
   */
  public static void main(String args[]){
        // Starts as an empty String and grows by one fixed piece per += statement. Each += builds
        // a new String because String is immutable, which costs little for a short fixed sequence
        // like this.
        String cert = "";
        cert += "MIIFVzCCBD+gAwIBAgIQBA/w0qji01Fv0KSQLLfa4zANBgkqhkiG9w0BAQUFADCB0jELMAkGA1UE\n";
        cert += "BhMCQ0wxHTAbBgNVBAgTFFJlZ2lvbiBNZXRyb3BvbGl0YW5hMREwDwYDVQQHEwhTYW50aWFnbzEk\n";
        cert += "MCIGA1UEChMbQ2FtYXJhIE5hY2lvbmFsIGRlIENvbWVyY2lvMQ0wCwYDVQQLEwRPTkNFMR8wHQYD\n";
        cert += "VQQDExZPTkNFIFBFUlNPTkFTLCBDbGFzZSAzMR8wHQYJKoZIhvcNAQkBFhBhZG1pbm9uY2VAY25j\n";
        cert += "LmNsMRowGAYKCZImiZPyLGQBARMKNzAwMDgzMTAtMTAeFw0wMzEwMjQyMDUxNDVaFw0wNjEwMjQy\n";
        cert += "MzUxNDVaMIHEMQswCQYDVQQGEwJDTDEUMBIGA1UEChMLQWRleHVzIFMuQS4xGTAXBgNVBAsTEEVt\n";
        cert += "cGxlYWRvIEVtcHJlc2ExFTATBgNVBAsTDENvbnRhYmlsaWRhZDEVMBMGA1UEAxMMUmljYXJkbyBE\n";
        cert += "aWF6MRowGAYDVQQqExFBbmFsaXN0YSBDb250YWJsZTEeMBwGCSqGSIb3DQEJARYPcmRpYXpAYWRl\n";
        cert += "eHVzLmNsMRowGAYKCZImiZPyLGQBARMKMTA3NzM3MTItSzCBnzANBgkqhkiG9w0BAQEFAAOBjQAw\n";
        cert += "gYkCgYEArcy3J93ycQOudiyoOm31ZXG/cx2XbUrnPsu9pX6b0nZ9J9vpheuNdDXC/dVAhoAVFb22\n";
        cert += "Hc9boArirgdia+1LpG3g3N+FSBpu9vWAAg2E6II4jUU6SPOx88cTieJ7VIAtimpH/HNV5WY/6M76\n";
        cert += "HyV+LgaLg47pWbZvp4Df41vnm80CAwEAAaOCAbcwggGzMB8GA1UdIwQYMBaAFMXSg/M16eHurkMG\n";
        cert += "jPeTLS6UJ1JnMAkGA1UdEwQCMAAwgaEGA1UdIASBmTCBljCBkwYEKgMEBTCBijBYBggrBgEFBQcC\n";
        cert += "AjBMGkpDZXJ0aWZpY2FkbyB2YWxpZG8gcGFyYSBUcmFuc2FjY2lvbmVzIFByb3BpYXMgZGVsIENh\n";
        cert += "cmdvIGRlIHN1IEluc3RpdHVjaW9uLjAuBggrBgEFBQcCARYiaHR0cDovL3d3dy5jbmMtb25jZS5j\n";
        cert += "bC9mcmFtZTEwLmh0bTAjBgNVHRIEHDAaoBgGCCsGAQQBwQECoAwTCjcwMDA4MzEwLTEwDgYDVR0P\n";
        cert += "AQH/BAQDAgTwMBEGCWCGSAGG+EIBAQQEAwIFoDA9BgNVHREENjA0oBgGCCsGAQQBwQEBoAwTCjEw\n";
        cert += "NzczNzEyLUugGAYIKwYBBAHBAQOgDBMKOTY1ODAwNjAtMzAdBgNVHQ4EFgQUOz+lf8bitD16sS89\n";
        cert += "c+JfqdJj5B8wOwYDVR0fBDQwMjAwoC6gLIYqaHR0cDovL2NhLmNuYy1vbmNlLmNsOjQ0Ny9DTkMt\n";
        cert += "UGVyc29uYXMuY3JsMA0GCSqGSIb3DQEBBQUAA4IBAQCrOM/mLWFYvg63twIIdYYbT5XkuOk3Vygp\n";
        cert += "uv/UN/kLEsiwCwgi5DTXN0sl5UkojG/t12ZEJQIAxxDinTvnBME+foydtCd19j3TwMHh10AJvGr2\n";
        cert += "EL5V+I3YZ9Xc4we3YoRhmLmG34TmETG2NIaJg26VQGswxHDvUmE9IVHdIeDCmPzqIh9dWsAKnTna\n";
        cert += "SF2CF52/F0dwoeqy3uabspU3cb6bha1XULKvQw9LZFOvoGnXkSg5n/DFIrp/aO0NvwxrkdDOz3vZ\n";
        cert += "mfyTYZ7ScVb5V7ytIXq4KyEBYWnqKQqpwH8dq8iL4VIt1qmeOpCv9Gyf6tFhvvYX+RrSVZDFN7me\n";
        // This last piece has no trailing newline, so the finished text ends on the final
        // characters rather than on a line break.
        cert += "VACC";

        // Built the same way as cert: it starts empty and each += appends one fixed piece followed
        // by a newline.
        String cc = ""; 
        cc += "MIIGBDCCBOygAwIBAgIDARhiMA0GCSqGSIb3DQEBBQUAMIHGMQswCQYDVQQGEwJDTDEYMBYGA1UE\n"; 
        cc += "ChMPQWNlcHRhLmNvbSBTLkEuMTgwNgYDVQQLEy9BdXRvcmlkYWQgY2VydGlmaWNhZG9yYSBDbGFz\n"; 
        cc += "ZSAzIHBlcnNvbmEgbmF0dXJhbDFDMEEGA1UEAxM6QWNlcHRhLmNvbSBBdXRvcmlkYWQgY2VydGlm\n"; 
        cc += "aWNhZG9yYSBDbGFzZSAzIHBlcnNvbmEgbmF0dXJhbDEeMBwGCSqGSIb3DQEJARYPaW5mb0BhY2Vw\n"; 
        cc += "dGEuY29tMB4XDTA2MDIwNzE3MTQzM1oXDTA5MDIwNzE3MTQzM1owgb0xCzAJBgNVBAYTAkNMMRgw\n"; 
        cc += "FgYDVQQKEw9BY2VwdGEuY29tIFMuQS4xLDAqBgNVBAsTI0NlcnRpZmljYWRvIENsYXNlIDMgUGVy\n"; 
        cc += "c29uYSBOYXR1cmFsMSEwHwYJKoZIhvcNAQkBFhJ2am9mcmVAdmFsZW5jaWEuY2wxGDAWBgNVBAwT\n"; 
        cc += "D1BFUlNPTkEgTkFUVVJBTDEpMCcGA1UEAxMgVklMTUEgREVMIFJPU0FSSU8gSk9GUkUgVFJPTkNP\n"; 
        cc += "U08wgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALULiFP0xm6QUTDwheBhEo+jKi3aMRz9jK2P\n"; 
        cc += "BZH2dMrkULCk+NEUtyat6rp8QGKGy63aTSlkuaYJoZDzIEas0oyrWY3xTEuICASu2avY2vyXYLIK\n"; 
        cc += "s7ZnDc009p4iPp987Oj0UqHpgZSwYl0EaWSs6DLDRUeZth4e9CRXSIjnAs/HAgMBAAGjggKEMIIC\n"; 
        cc += "gDAdBggrBgEEAbVrDwQRFg9BY2VwdGEuY29tIFMuQS4wNwYDVR0RBDAwLqAYBggrBgEEAcEBAaAM\n"; 
        cc += "FgoxMTQ3MzUxOS0xgRJ2am9mcmVAdmFsZW5jaWEuY2wwDwYIKwYBBAG1awkEAxYBIDAJBgNVHRME\n"; 
        cc += "AjAAMBEGCWCGSAGG+EIBAQQEAwIFoDALBgNVHQ8EBAMCBPAwHQYDVR0lBBYwFAYIKwYBBQUHAwIG\n"; 
        cc += "CCsGAQUFBwMEMB0GA1UdDgQWBBQpSt4bHbgmFixjPc+MbKm+IFJ7WjAfBgNVHSMEGDAWgBRcXMea\n"; 
        cc += "Kik9AjAHiEPY+oVdUmxRFTAlBgNVHRIEHjAcoBoGCCsGAQQBwQECoA4WDDk2LjkxOS4wNTAtODCB\n"; 
        cc += "9AYDVR0gBIHsMIHpMIHmBggrBgEEAbVrAjCB2TArBggrBgEFBQcCARYfaHR0cDovL3d3dy5hY2Vw\n"; 
        cc += "dGEuY29tL0NQUy92MS4wLzCBqQYIKwYBBQUHAgIwgZwwFhYPQWNlcHRhLmNvbSBTLkEuMAMCAQEa\n"; 
        cc += "gYFFbCB0aXR1bGFyIGhhIHNpZG8gdmFsaWRhZG8gZW4gZm9ybWEgcHJlc2VuY2lhbCwgcXVlZGFu\n"; 
        cc += "ZG8gaGFiaWxpdGFkbyBlbCBDZXJ0aWZpY2FkbyBwYXJhIHVzbyB0cmlidXRhcmlvLCBwYWdvcywg\n"; 
        cc += "Y29tZXJjaW8geSBvdHJvcy4wMwYIKwYBBQUHAQEEJzAlMCMGCCsGAQUFBzABhhdodHRwOi8vb2Nz\n"; 
        cc += "cC5hY2VwdGEuY29tLzA4BgNVHR8EMTAvMC2gK6AphidodHRwOi8vY3JsLmFjZXB0YS5jb20vQ2xh\n"; 
        cc += "c2UzUGVyc29uYS5jcmwwDQYJKoZIhvcNAQEFBQADggEBAKEBg7dtsZahAFA9DOMgv4l/KLQOVydy\n"; 
        cc += "pCE/Z5UvZOOSOROjQzLj6Y3KH+ihE7py4miYhXbfbdCYZCOsKMat2+jgB9WpMVJba9YxhIKhad4M\n"; 
        cc += "IiRhShu6NrnZaFLKnX4r8IETBmBVIuGMhKW68B0k4VRjC/G3AJCm43Vrg+0BxVaErBNhLMvTZrx1\n"; 
        cc += "4gz5rVkCOnJc3nU/RZAtGgCw4O+VZssMCm7yB7Bagm+XQC8vGJh49ElUDQYBG1xXEWclRSMHSnqo\n"; 
        cc += "FU+dNV6P+GfY+5WmdNU19E3hy5cdobnJwEgGdTLdk7EAPKerHzMT+YZC6YUyhJ/Igxzw5z6m6rIZ\n"; 
        // As with cert, the closing piece carries no newline, so cc ends directly after its last
        // characters.
        cc += "f0hyduU=";
    
		// Created with the no-argument constructor and given its data only through the setter
		// below, so setCert is always called before getRut.
		CertSii certsii = new CertSii();
        // The argument comes from the static call XmldSig.getCert(), which is evaluated first; its
        // result is then passed straight to setCert.
        certsii.setCert(XmldSig.getCert());
        // String concatenation with + turns the value returned by getRut into text with
        // String.valueOf, so a null return prints as "RUT=null" instead of throwing.
        System.out.println("RUT=" + certsii.getRut());

  }


}
