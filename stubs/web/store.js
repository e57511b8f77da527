// Placeholder for the maker's store.js.
