// Short name some callers use for BadgeView's Badge (stand-in, library not served).
package q.rorbin.badgeview

typealias a_2 = Badge
