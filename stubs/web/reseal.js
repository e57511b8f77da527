// Placeholder for the maker's reseal.js.
