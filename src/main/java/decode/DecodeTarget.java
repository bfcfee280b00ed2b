package decode;

/** The service a link request is made for, as the link communicators name it. */
public class DecodeTarget extends model.DecodeTarget {
}
