// Placeholder for the maker's rm.js.
