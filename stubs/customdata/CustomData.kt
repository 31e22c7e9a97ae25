// Stand-in for the obfuscated customdata.CustomData: the custom_data part of a reported custom
// event. Nothing in the tree builds one or reads a member of it, so it has no members.
package customdata

class CustomData
