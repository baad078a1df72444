/*
 * Lists seven device identifier kinds, with none as ordinal zero.
 */
package hr.zalritro.arthur.common;

enum DeviceIdType {
	none, buzz, imei, ginger, sno2, mac, guid
}
